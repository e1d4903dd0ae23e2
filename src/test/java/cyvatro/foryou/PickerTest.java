/*
 * Checks under Robolectric that the package manager finds exactly one wallpaper service through
 * the manifest, and that the wallpaper metadata it points to resolves to the app's name,
 * description, author and thumbnail resources, along with the app's own label and icon.
 */
package cyvatro.foryou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.service.wallpaper.WallpaperService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the live-wallpaper picker finds the service through the manifest and reads its wallpaper XML. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    @Test
    public void pickerListsTheWallpaperWithItsLabelsAndThumbnail() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        // GET_META_DATA is needed so that serviceInfo carries the meta-data entry that
        // WallpaperInfo reads.
        List<ResolveInfo> found = pm.queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        ResolveInfo resolveInfo = found.get(0);
        assertEquals(CrazyChess.class.getName(), resolveInfo.serviceInfo.name);
        // The picker expects the service to be guarded by the BIND_WALLPAPER permission.
        assertEquals("android.permission.BIND_WALLPAPER", resolveInfo.serviceInfo.permission);

        // The constructor parses the wallpaper XML named in the meta-data and throws if it is
        // missing or malformed, hence the throws clause.
        WallpaperInfo info = new WallpaperInfo(context, resolveInfo);
        assertEquals(context.getString(R.string.bonk_name), info.loadLabel(pm).toString());
        assertEquals(context.getString(R.string.bonk_desc), info.loadDescription(pm).toString());
        assertEquals(context.getString(R.string.bonk_author), info.loadAuthor(pm).toString());
        Drawable thumbnail = info.loadThumbnail(pm);
        assertNotNull(thumbnail);
        // Drawables cannot be compared directly, so the thumbnail's intrinsic width is matched
        // against the resource's.
        assertEquals(context.getDrawable(R.drawable.thumbnail).getIntrinsicWidth(), thumbnail.getIntrinsicWidth());
        // The app's label and icon come from the application entry, apart from the wallpaper's own
        // labels.
        assertEquals(context.getString(R.string.app_name), context.getApplicationInfo().loadLabel(pm).toString());
        assertEquals(R.drawable.icon, context.getApplicationInfo().icon);
    }
}
