/*
 * Inflates every layout file into a throwaway FrameLayout inside a plain Activity, and fails with
 * the layout's name when one throws.
 */
package com.normefen.apps.edyn;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

public class LayoutsTest extends AppTest {

    /** Layouts that embed a fragment need their screen's data; their jobs' tests bring them up. */
    @Test
    public void everyLayoutInflates() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(host);
        // The path is relative to the working directory, so the test must run from the module's
        // root.
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            if (new String(Files.readAllBytes(new File("src/main/res/layout", file).toPath())).contains("<fragment")) {
                continue;
            }
            try {
                // The resource id is found by file name through reflection on R.layout, and
                // attaching to the parent applies its layout params.
                inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(host), true);
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + name + " does not inflate", e);
            }
        }
    }
}
