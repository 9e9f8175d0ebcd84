/*
 * Panel whose soft key 1, on release, runs the overridable onLeftKey hook and then
 * Moto.instance.applyName(); its label is GameScreen.instance.texts[18][4], so GameScreen.instance
 * must exist first.
 */
import com.nttdocomo.ui.Panel;
import com.nttdocomo.ui.SoftKeyListener;

public class MenuPanel extends Panel {
	
	public MenuPanel() {
		setSoftKeyListener(new SoftKeyListener() {
			
			@Override
			public void softKeyReleased(int softKey) {
				// Acts only on release of soft key 1.
				if (softKey == SOFT_KEY_1) {
					onLeftKey();
					Moto.instance.applyName();
				}
			}
			
			@Override
			public void softKeyPressed(int softKey) {

			}
		});
		
		setSoftLabel(SOFT_KEY_1, GameScreen.instance.texts[18][4]);
	}
	
	/**
	 * Runs before applyName on each soft key 1 release.
	 */
	public void onLeftKey() {
	}
}
