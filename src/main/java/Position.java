/**
 * Plain holder for an x, y pair and a distance.
 */
public class Position {
	public int x;
	public int distance, y;
	
	public Position() {
		
	}
	
	public Position(int x, int y, int d) {
		this.x = x;
		this.y = y;
		this.distance = d;
	}
}
