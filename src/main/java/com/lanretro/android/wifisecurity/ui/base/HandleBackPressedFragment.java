/*
 * Fragment base that requires subclasses to report through onBackPressed whether they handled
 * back.
 */
package com.lanretro.android.wifisecurity.ui.base;

import android.support.v4.app.Fragment;

public abstract class HandleBackPressedFragment extends Fragment {
	public abstract boolean onBackPressed();
}
