/*
 * Panel that adds one text box to the shared soft-key menu behaviour.
 */
import com.nttdocomo.ui.TextBox;

public class InputPanel extends MenuPanel {
	public TextBox inputBox;
	
	public InputPanel() {
		inputBox = new TextBox("", 3, 1, 0);
		add(inputBox);
	}
	
}
