package dordenor.bluetoothanalyzer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric: the radio on, MainActivity bound to BluetoothService.
 * Prints the header and the device list, and saves the screen to target/start.png.
 * It asserts nothing: run it with mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void run() throws Exception
    {
        // Runs under NATIVE graphics mode so the canvas draws real pixels.
        Activity activity = AppHost.start().get();
        System.out.println("Header: " + AppHost.header(activity));
        for (String row : AppHost.rows(activity, R.id.list_view_devices))
            System.out.println("Row: " + row);

        View screen = activity.getWindow().getDecorView();
        // The decor view has no window to size it, so it is measured and laid out exactly at
        // 480x800. Without that it has zero size and draws nothing.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // target must already exist (Maven creates it); FileOutputStream fails otherwise.
        try (FileOutputStream out = new FileOutputStream("target/start.png"))
        {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
