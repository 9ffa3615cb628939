package com.gv.igv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(IgvTestRunner.class)
public class LaunchTest {

    @Test
    public void launchOnlineLoadsTheSite() {
        MainActivity activity = AppHost.launch(new Intent()).get();
        assertEquals("http://localhost:8089", shadowOf(AppHost.webView(activity)).getLastLoadedUrl());
    }
}
