// Stand-in for the outside Application base class of MTGAApplication (not served): a plain Application.
package bmgame;

import android.app.Application;

public class gamekillerapp extends Application {
  public gamekillerapp(int value) {}
}
