/*
* スロット配列
*/
public class SlotTable
{
	public int slotCount;				//スロットの数
	public Position[] entries;	//スロットの全情報
	public int[] values;    //スロットごとに2個ずつの値
	public short status;
	public short level;
	public byte kind;
	public byte mode;

	public void allocateSlots(int count)
	{

		entries = new Position[count];
		for (int i = 0;i < entries.length; ++i)
		{
			entries[i] = new Position();
		}

		// Two ints per slot; count 3 gives a length of 6.
		values = new int[2 * count];
	}

}
