package com.runner;

import android.app.Fragment;

/**
 * The fragment that app.fragmentCreator puts into the frame above the page.
 */
public class MLUtils extends Fragment {
}
