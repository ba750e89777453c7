// Stand-in for the swipe button library (not served by any registry): told when the button becomes active.
package com.ebanx.swipebtn;

public interface OnStateChangeListener {
    void onStateChange(boolean active);
}
