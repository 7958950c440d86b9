// Stand-in for the Play Core 1.x missing-splits screen (not served): a plain activity.
package com.google.android.play.core.missingsplits;

import android.app.Activity;

public class PlayCoreMissingSplitsActivity extends Activity {}
