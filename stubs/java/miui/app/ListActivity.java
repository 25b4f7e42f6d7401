// Stand-in for the host SDK's miui.app.ListActivity: a plain android.app.ListActivity.
package miui.app;

public class ListActivity extends android.app.ListActivity {
}
