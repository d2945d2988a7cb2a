/*
 * Shows content as a QR code image inside a rounded, padded frame, and refresh re-renders it after
 * the content changes. Content starts empty, so the first refresh shows the fallback description
 * and no image.
 */
package app.update;

import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalrobex.labi.cast.receiver.MainActivity;

public final class QrCodeView extends FrameLayout {
    public String content = "";
    public final ImageView imageView;

    public QrCodeView(MainActivity activity) {
        super(activity);
        setBackground(ReceiverUiUtils.createRoundedBackground(-1, 8, -1511946, 1));
        imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, ReceiverUiUtils.createFrameParams(14, 14, 298, 298));
        refresh();
    }

    public final void refresh() {
        boolean empty = content.length() == 0;
        ImageView view = imageView;
        if (empty) {
            view.setImageDrawable(null);
            view.setContentDescription("二维码暂不可用");
            return;
        }
        try {
            view.setImageBitmap(ReceiverUiUtils.renderQrBitmap(QrEncoder.encode(content)));
            view.setContentDescription("扫码投屏：" + content);
        } catch (RuntimeException e) {
            content = "";
            view.setImageDrawable(null);
            view.setContentDescription("二维码暂不可用");
        }
    }
}
