/*
 * Shows a bitmap, named a QR code, in an untitled dialog with a transparent window background. The
 * image is scaled to a square whose side is 7/8 of the screen's shorter side. newInstance passes
 * the bitmap through the arguments bundle as a Parcelable, and onCreateDialog reads it back. If no
 * bitmap arrives, an error message is shown and dismiss is called; otherwise a tap on the image or
 * on OK closes the dialog.
 */
package no.dalletro.mobileticket.dialogs;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import no.dalletro.togital.app.R;
import no.dalletro.util.RRDeviceData;
import no.dalletro.util.RRMessage;

public class QrCodeDialog extends DialogFragment {

    /**
     * Bundle key for the bitmap, written by newInstance and read in onCreateDialog.
     */
    public static final String ARG_QR_CODE = "image_qr_code";
    private String tag;
    Bitmap qrCodeBitmap;
    public QrCodeDialog() {
        tag = QrCodeDialog.class.getSimpleName();
    }

    /**
     * Creates a new in instance of this class
     * @param qrCode the QR code image to show
     * @return an instance of this class
     */
    public static QrCodeDialog newInstance(Bitmap qrCode) {
        QrCodeDialog qrDialog = new QrCodeDialog();
        Bundle args = new Bundle();
        // Bitmap is Parcelable, so it can ride in the arguments bundle and come back when the
        // fragment is recreated.
        args.putParcelable(ARG_QR_CODE, qrCode);
        qrDialog.setArguments(args);
        return qrDialog;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        if(args != null) {
            qrCodeBitmap = args.getParcelable(ARG_QR_CODE);
        }
        final Dialog dialog  = new Dialog(getActivity(), R.style.MobileTicketDialogTheme);


        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.layout_dialog_qr_code, null);
        // Window features must be requested before content is set, so this call has to stay ahead
        // of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setTitle(null);

        // Looked up through the dialog rather than the layout, which only works after
        // setContentView above.
        ImageView qrCodeImageView = (ImageView) dialog.findViewById(R.id.imageView_qr_code);

        Point p = RRDeviceData.getScreenSize(getActivity().getWindowManager().getDefaultDisplay());
        // Uses the shorter side so the square fits in either orientation; for example, a 1080x1920
        // screen gives 1080, and 1080 * 7 / 8 = 945 pixels. Multiplying before dividing keeps
        // integer precision.
        int height = (p.x < p.y) ? p.x : p.y;
        int size = height * 7 / 8;
        if(qrCodeBitmap == null) {
            RRMessage.show(this.getActivity(), getString(R.string.dialog_error_title_qr_code_error), getString(R.string.dialog_error_qr_code_error_message), null);
            dismiss();
        } else {
            // Passing false for filter scales without smoothing, so the square modules keep hard
            // edges.
            qrCodeImageView.setImageBitmap(Bitmap.createScaledBitmap(qrCodeBitmap, size, size, false));
        }


        Button okButton = (Button) dialog.findViewById(R.id.dialog_button_ok);

        qrCodeImageView.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        okButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Lets the back key close the dialog as well as the two click handlers.
        dialog.setCancelable(true);

        // A transparent window background means only the inflated layout's own drawing is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    public interface OnGeneralDialogOk {
        public void onOk();
    }

    public interface OnGeneralDialogCancel {
        public void onCancel();
    }

}
