package melvotra.gui;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class Document {

    public void addView(View v) {
        if (v == null) {
            return;
        }
        d_views.put(v, d_stupidObject);
    }

    public void removeView(View v) {
        d_views.remove(v);
    }

    /**
     * update all of the views
     */
    public void updateViews() {
        updateViews(null);
    }

    /**
     * update all of the views except for the one that's the sender
     */
    public void updateViews(View sender) {
        // Views update in no defined order. A null sender updates every view.
        Enumeration e = d_views.keys();
        while (e.hasMoreElements()) {
            View v = (View) e.nextElement();
            if (v != sender) {
                v.update(this);
            }
        }
    }
    /**
     * Used as a set of views. Every key maps to the same placeholder object because Hashtable
     * rejects null values.
     */
    private Hashtable d_views = new Hashtable();
    private Object d_stupidObject = new Object();
}
