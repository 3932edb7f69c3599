/*
 * Stand-in for the support library's ContextCompat, which no registry here serves under this
 * package: only the member the app calls.
 */
package androida.support.v4.content;

import android.content.Context;

public class ContextCompat {

    /**
     * The colour of the resource, as the context's theme resolves it.
     */
    public static int getColor(Context context, int id) {
        return context.getResources().getColor(id, context.getTheme());
    }
}
