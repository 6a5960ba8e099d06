package com.jraska.console;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the com.jraska:console library, which no registry here serves: a view that a
 * layout holds, showing all that Console.write wrote since the last Console.clear().
 */
public class Console extends TextView {

    private static final StringBuilder buffer = new StringBuilder();
    private static final List<WeakReference<Console>> consoles = new ArrayList<>();

    public Console(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextIsSelectable(true);
        setText(buffer);
        consoles.add(new WeakReference<>(this));
    }

    public static void write(String text) {
        buffer.append(text);
        show();
    }

    public static void clear() {
        buffer.setLength(0);
        show();
    }

    private static void show() {
        for (WeakReference<Console> console : consoles) {
            if (console.get() != null) {
                console.get().setText(buffer.toString());
            }
        }
    }
}
