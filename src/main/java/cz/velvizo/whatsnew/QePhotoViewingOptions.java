package cz.velvizo.whatsnew;

/**
 * Options for images viewing
 */
public enum QePhotoViewingOptions {
	/**
	 * Each option carries a fixed numeric id returned by getValue.
	 */
	SplitScreen(0),
	TurningPage(1);
	
	protected int fValue;
	
	private QePhotoViewingOptions(int aValue) {
		fValue = aValue;
	}
	
	/**
	 * @return id of selected view option
	 */
	public int getValue() {
		return fValue;
	}
}
