package com.solberia;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Opens every activity of the manifest as its callers start it: a missing layout, id, string or drawable fails here. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    @Test
    public void everyActivityOfTheManifestOpens() throws Exception {
        TestSupport.backend();
        TestSupport.signIn(1, "971501111111", "100");
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Room/a.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.solberia", PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            Intent intent = new Intent().setClassName("com.solberia", info.name);
            switch (info.name) {
                case "com.solberia.Messaging":
                    channel(intent, "101", "News 24", "1", "type");
                    break;
                case "com.solberia.MessagingPublic":
                    channel(intent, "401", "Public Lounge", "4", "type");
                    break;
                case "com.solberia.ChannelDetail":
                    channel(intent, "101", "News 24", "1", "t");
                    break;
                case "com.solberia.FullScreenViewActivity":
                    intent.putExtra("filename", picture.getPath()).putExtra("dirname", "Room").putExtra("position", 0);
                    break;
                default:
            }
            Activity activity = TestSupport.open(Class.forName(info.name).asSubclass(Activity.class), intent);
            assertFalse(info.name, activity.getWindow().getDecorView().getWidth() == 0);
        }
    }

    private static void channel(Intent intent, String id, String name, String type, String typeKey) {
        intent.putExtra("channelid", id).putExtra("tvname", name).putExtra("d", name + " chat")
                .putExtra("i", "https://chat-service.example/images/channels/news24.png")
                .putExtra("p", "1").putExtra(typeKey, type);
    }
}
