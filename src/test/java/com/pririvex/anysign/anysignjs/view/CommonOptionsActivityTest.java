package com.pririvex.anysign.anysignjs.view;

import android.content.Intent;
import android.view.KeyEvent;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.Ui;
import com.pririvex.anysign.anysignjs.fragments.FileParamsFragment;
import com.pririvex.anysign.anysignjs.retrofit.DTO.LocalFile;

import host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommonOptionsActivityTest {
    private final AndroidHost host = new AndroidHost(true);

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void showsAFilesParamsAndItsMenuButtonThenBackLeaveIt() {
        host.app.startActivity(new Intent(host.app, CommonOptionsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.step();
        CommonOptionsActivity options = (CommonOptionsActivity) host.activity();
        assertTrue(host.shown().get(0).startsWith("CommonOptionsActivity [Local files]"));

        options.showFileInfoFragment(new LocalFile().withInternalId(4).withName("Logo").withInputUrl("/sdcard/logo.png"));
        host.step();
        assertTrue(Ui.content(host, R.id.flFragmentWrapper) instanceof FileParamsFragment);
        assertEquals("Logo", Ui.text(options, R.id.teEditName));
        assertEquals("/sdcard/logo.png", Ui.text(options, R.id.etEditFilePath));

        options.findViewById(R.id.imMenu).performClick();
        host.step();
        assertNull(Ui.content(host, R.id.flFragmentWrapper));
        assertSame(options, host.activity());
        Ui.press(host, KeyEvent.KEYCODE_BACK);
        assertNull(host.activity());
    }
}
