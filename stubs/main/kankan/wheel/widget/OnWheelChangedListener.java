/*
 * Stand-in for the kankan.wheel widget library's OnWheelChangedListener (not served here):
 * told when a WheelView's current item changes.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	/** oldValue and newValue are item indexes. */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
