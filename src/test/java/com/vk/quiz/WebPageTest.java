package com.vk.quiz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

/** A14: help opens in the in-app web page; a VK app link there opens the app's page; other hosts go to the browser. */
public class WebPageTest extends ShellHarness {

    @Test
    public void helpPageLoadsAndLinksGoToAppPageOrBrowser() throws Exception {
        startOnMainScreen();
        click(view("overflow"));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.help));
        idle(500);
        WebView web = webView(activity().getWindow().getDecorView());
        idle(1500);
        assertEquals("https://help.example/faq", shadowOf(web).getLastLoadedUrl());
        // The spinner turns while the page loads; once loaded, the page shows and the spinner stops.
        View spinner = ((android.view.ViewGroup) web.getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://help.example/faq");
        idle(200);
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://vk.com/app6000001");
        waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("https://m.vk.com/"), 5000);
        assertEquals("https://m.vk.com/app6000001?api_hash=a1b2c3d4&act=app_r", shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/rules");
        Intent out = shadowOf(activity()).getNextStartedActivity();
        assertEquals("https://example.org/rules", String.valueOf(out.getData()));

        // The page's own close comes on the script's thread.
        Object bridge = shadowOf(web).getJavascriptInterface("CleverNative");
        java.lang.reflect.Method close = bridge.getClass().getDeclaredMethod("closeActivity");
        close.setAccessible(true);
        Thread script = new Thread(() -> {
            try {
                close.invoke(bridge);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        script.start();
        script.join();
        waitFor(() -> !web.isAttachedToWindow(), 5000);
    }

    /** The page's WebView stays hidden until the page reports loaded, which no page does here. */
    private static WebView webView(android.view.View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((android.view.ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }
}
