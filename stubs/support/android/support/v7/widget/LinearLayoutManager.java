// Stand-in for the Android support library class android.support.v7.widget.LinearLayoutManager, written for this project.
package android.support.v7.widget;

import android.content.Context;

/** The framework's own copy of LinearLayoutManager (com.android.internal.widget) under the support library's name. */
public class LinearLayoutManager extends com.android.internal.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context) {
        super(context);
    }
}
