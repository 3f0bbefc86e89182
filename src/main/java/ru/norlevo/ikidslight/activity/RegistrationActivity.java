/*
 * Runs a two-step parent registration: step one takes an e-mail and a four-digit PIN entered
 * twice, and step two is a second layout stacked over the first and opened with InitialStep2Popup
 * once the entries pass checks and go to the server. Each PIN field is masked by a TextWatcher
 * that keeps the real digits in one static builder and the asterisk text in another, and rewrites
 * the field on every edit. An avatar comes from a camera shot or gallery pick, goes through a crop
 * activity, and its path reaches the popup in onActivityResult, with the static mUri carrying the
 * image location between calls.
 */
package ru.norlevo.ikidslight.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.helper.ServerApiHelper;
import ru.norlevo.ikidslight.view.InitialStep2Popup;

/**
 * Acts as its own click listener; only the register button is wired to it.
 */
public class RegistrationActivity extends Activity implements View.OnClickListener {
    private static final String TAG = RegistrationActivity.class.getSimpleName();

    /**
     * Launch guard: showRegistrationActivity starts the activity only while this is null, and
     * nothing in this class sets it back to null, so later calls do nothing.
     */
    static Intent mIntent = null;

    /**
     * Request codes that onActivityResult uses to tell camera, gallery and crop results apart.
     */
    private static final int CAMERA_REQUEST = 1888;
    private static final int SELECT_PHOTO = 1889;
    private static final int PICTURE_CROP = 1891;

    public static void showRegistrationActivity(Context context) {
        if (mIntent == null) {
            mIntent = new Intent("android.intent.action.REGISTRATIONACTIVITY");
            // FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing instance of the target
            // in the task instead of stacking a new one.
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(mIntent);
        }
    }

    private EditText mRegMail;
    private EditText mRegPass1;
    private EditText mRegPass2;
    private TextView mPassNotEquals;
    /**
     * One Toast reused for every message, so a new message replaces the text of the previous one.
     */
    private Toast mPopupMessage = null;

    /**
     * Both steps are inflated up front and stacked in one window; switching steps only flips their
     * visibility.
     */
    RelativeLayout mRegistrationStep1 = null;
    RelativeLayout mRegistrationStep2 = null;

    /**
     * Valid only after onCreate, since mPopupMessage stays null until then.
     */
    public void showPopupMessage(int resId) {
        mPopupMessage.setText(resId);
        mPopupMessage.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mPopupMessage == null) {
            mPopupMessage = Toast.makeText(this, "", Toast.LENGTH_LONG);
            mPopupMessage.setDuration(Toast.LENGTH_LONG);
        }

        LayoutInflater lf = getLayoutInflater();

        mRegistrationStep1 = (RelativeLayout) lf.inflate(
                R.layout.registration, null);
        mRegistrationStep2 = (RelativeLayout) lf.inflate(
                R.layout.nickname_settings, null);

        // Step two is added after step one, so it sits on top; it starts invisible so step one
        // stays usable until GotoStep2.
        mRegistrationStep2.setVisibility(View.INVISIBLE);
        setContentView(mRegistrationStep1);
        addContentView(mRegistrationStep2, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        initElements1();
    }

    /**
     * Static so the camera target chosen in startCameraAndGetPicture is still known in
     * onActivityResult; afterwards it holds the picked or cropped image location.
     */
    static Uri mUri;

    public void startCameraAndGetPicture() {
        try {
            File photo;
            File avatarDir;
            // The shot goes to iKids/avatar.png on external storage, the same file the crop step
            // names as its output.
            File path = Environment.getExternalStorageDirectory();
            avatarDir = new File(path.getAbsolutePath() + "/iKids/");
            if (!avatarDir.exists()) {
                avatarDir.mkdirs();
            }
            photo = new File(avatarDir.getAbsolutePath() + "/avatar.png");

            mUri = Uri.fromFile(photo);

            Intent cameraIntent = new Intent(
                    android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
            startActivityForResult(cameraIntent, CAMERA_REQUEST);

        } catch (Exception e) {
            Log.e(TAG, "Can't save file.");
        }
    }

    public void startGalleryAndGetPicture() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

    /**
     * Resolves an image URI to a filesystem path by reading the DATA column of the first row the
     * content resolver returns. If the query or read throws, for example on a null cursor or an
     * empty result, the URI's own path is used instead, which for a file URI such as the crop
     * output is the file path.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String res = null;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(contentUri, null, null, null, null);
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            res = cursor.getString(column_index);
        } catch (Exception e) {
            res = contentUri.getPath();
        }
        // Closed outside the try so the cursor is released on both the success and the fallback
        // path.
        if (cursor != null) cursor.close();

        return res;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Cancelled or failed results are ignored, leaving mUri as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case CAMERA_REQUEST:
            case SELECT_PHOTO:
                // For the camera, the picture is at the mUri passed as EXTRA_OUTPUT; only the
                // gallery result carries the URI in its data. The crop writes to the avatar file,
                // where mUri then points.
                if (requestCode == SELECT_PHOTO) {
                    mUri = imageReturnedIntent.getData();
                }
                if (mUri != null) {
                    File photo = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/iKids/avatar.png");
                    // Makes sure the iKids folder exists, since a gallery pick skips the camera
                    // method that creates it.
                    photo.getParentFile().mkdirs();
                    Intent cropIntent = new Intent("com.android.camera.action.CROP");
                    cropIntent.setDataAndType(mUri, "image/*");
                    cropIntent.putExtra("crop", "true");
                    // A 1:1 aspect at 256 by 256 pixels gives a square avatar.
                    cropIntent.putExtra("aspectX", 1);
                    cropIntent.putExtra("aspectY", 1);
                    cropIntent.putExtra("outputX", 256);
                    cropIntent.putExtra("outputY", 256);
                    cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));

                    try {
                        startActivityForResult(cropIntent, PICTURE_CROP);
                        // Set only after the crop activity has started; if starting throws, mUri
                        // still points at the original picture for the fallback below.
                        mUri = Uri.fromFile(photo);
                    } catch (ActivityNotFoundException e) {
                        // No app crops: the picture itself becomes the avatar.
                        onActivityResult(PICTURE_CROP, RESULT_OK, null);
                    }
                }
                break;
            case PICTURE_CROP: {
                if (imageReturnedIntent != null)
                    imageReturnedIntent.getExtras();

                InitialStep2Popup settingsPopup = InitialStep2Popup.getInstance();
                if (settingsPopup != null) {
                    // The avatar path comes from mUri, the file the crop wrote. Nothing is set if
                    // no popup instance exists.
                    settingsPopup.setAvatar(getRealPathFromURI(mUri));
                }
                break;
            }
            }
        }
    }

    /**
     * Shared state of the two PIN watchers: onTextChanged records whether the inserted character
     * is a digit and which one, and afterTextChanged consumes it. Being static, all these fields
     * outlive the activity instance.
     */
    private static char mlastChar;
    /**
     * mPass1 and mPass2 hold the masked text shown in each field; mPass1_ and mPass2_ hold the
     * actual digits, at most four.
     */
    private static StringBuilder mPass1 = new StringBuilder();
    private static StringBuilder mPass1_ = new StringBuilder();
    private static StringBuilder mPass2 = new StringBuilder();
    private static StringBuilder mPass2_ = new StringBuilder();

    private static boolean isNumber = false;
    private static boolean isCleaning = false;

    public void initElements1() {
        final Typeface font = IKidsApplication.getApplication(this).getFont();

        mRegMail = (EditText) findViewById(R.id.regEmail); // EditText
        mRegPass1 = (EditText) findViewById(R.id.regPass1); // EditText
        mRegPass2 = (EditText) findViewById(R.id.regPass2); // EditText
        mPassNotEquals = (TextView) findViewById(R.id.PassNotEqualsTextView);

        mRegMail.setTypeface(font);

        // Prefills a stored e-mail when one exists.
        String mailStr = HelperUtils.getEmail();
        if (mailStr != null) {
            mRegMail.setText(mailStr);
        }
        mRegPass1.setTypeface(font);
        mRegPass1.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the character at start, the first inserted one, is checked; a deletion at
                // the end leaves start past the text, so isNumber stays false.
                isNumber = false;
                // only digits are accepted into the PIN
                if ((s.length() - 1 >= start)
                        && ((s.charAt(start) == '0') || (s.charAt(start) == '1')
                                || (s.charAt(start) == '2') || (s.charAt(start) == '3')
                                || (s.charAt(start) == '4') || (s.charAt(start) == '5')
                                || (s.charAt(start) == '6') || (s.charAt(start) == '7')
                                || (s.charAt(start) == '8') || (s.charAt(start) == '9'))) {
                    mlastChar = s.charAt(start);
                    isNumber = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Rejected input (a non-digit, or any digit once four are held) and deletions land
                // here. Text that grew is thrown away by restoring the saved mask. The setText
                // calls re-enter this watcher with text as long as the mask, so that nested call
                // changes nothing.
                if (!isNumber || mPass1_.length() == 4) {
                    if (s.length() > mPass1.length()) {
                        mRegPass1.setText(mPass1.toString());
                        mRegPass1.setSelection(mPass1.length());
                    } else if (s.length() < mPass1.length()) {
                        // Deleting from the full mask: the last star becomes a space, which is
                        // exactly the three-digit mask of 37 characters.
                        if (mPass1_.length() == 4) {
                            mPass1.delete(mPass1.length() - 1, mPass1.length());
                            mPass1.append(" ");
                        } else {
                            // Otherwise a star and its 12-space pad go, and one space is put back
                            // to pad the new last star; e.g. two digits (25 chars) drop to 12 then
                            // 13, the one-digit mask. From one digit the mask becomes empty.
                            mPass1.delete(mPass1.length() - 13, mPass1.length());
                            if (mPass1_.length() != 1) {
                                mPass1.append(" ");
                            }
                        }
                        mPass1_.deleteCharAt(mPass1_.length() - 1);
                        mRegPass1.setText(mPass1.toString());
                        mRegPass1.setSelection(mPass1.length());
                    }
                    return;
                }

                // Accepted digit. One digit is a star plus 12 spaces (13 chars); each further
                // digit turns the last pad space into a star and adds 12 spaces, giving 25 and 37;
                // the fourth only swaps the last space, so the full mask stays 37 chars and ends
                // in a star.
                if (s.length() > mPass1.length()) {
                    if (mPass1_.length() == 3) {
                        mPass1.replace(mPass1.length() - 1, mPass1.length(), "*");
                    } else {
                        if (mPass1_.length() == 0) {
                            mPass1.append("*");
                        } else {
                            mPass1.replace(mPass1.length() - 1, mPass1.length(), "*");
                        }
                        mPass1.append("            ");
                    }
                    // The real digit is kept apart from the mask and is what registerNewUser
                    // checks and sends.
                    mPass1_.append(mlastChar);

                    // Replacing the text discards the digit the user typed; the cursor goes to the
                    // end so the next key appends.
                    mRegPass1.setText(mPass1.toString());
                    mRegPass1.setSelection(mPass1.length());
                }
            }
        });

        mRegPass2.setTypeface(font);
        // Same masking as the first field, on mPass2 and mPass2_.
        mRegPass2.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isNumber = false;
                if ((s.length() - 1 >= start)
                        && ((s.charAt(start) == '0') || (s.charAt(start) == '1')
                                || (s.charAt(start) == '2') || (s.charAt(start) == '3')
                                || (s.charAt(start) == '4') || (s.charAt(start) == '5')
                                || (s.charAt(start) == '6') || (s.charAt(start) == '7')
                                || (s.charAt(start) == '8') || (s.charAt(start) == '9'))) {
                    mlastChar = s.charAt(start);
                    isNumber = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!isNumber || mPass2_.length() == 4) {
                    if (s.length() > mPass2.length()) {
                        mRegPass2.setText(mPass2.toString());
                        mRegPass2.setSelection(mPass2.length());
                    } else if (s.length() < mPass2.length()) {
                        if (mPass2_.length() == 4) {
                            mPass2.delete(mPass2.length() - 1, mPass2.length());
                            mPass2.append(" ");
                        } else {
                            mPass2.delete(mPass2.length() - 13, mPass2.length());
                            if (mPass2_.length() != 1) {
                                mPass2.append(" ");
                            }
                        }
                        mPass2_.deleteCharAt(mPass2_.length() - 1);
                        mRegPass2.setText(mPass2.toString());
                        mRegPass2.setSelection(mPass2.length());
                    }
                    return;
                }

                if (s.length() > mPass2.length()) {
                    if (mPass2_.length() == 3) {
                        mPass2.replace(mPass2.length() - 1, mPass2.length(), "*");
                    } else {
                        if (mPass2_.length() == 0) {
                            mPass2.append("*");
                        } else {
                            mPass2.replace(mPass2.length() - 1, mPass2.length(), "*");
                        }
                        mPass2.append("            ");
                    }
                    mPass2_.append(mlastChar);

                    mRegPass2.setText(mPass2.toString());
                    mRegPass2.setSelection(mPass2.length());
                }
            }
        });

        mPassNotEquals.setTypeface(font);
        TextView regTitle = (TextView) findViewById(R.id.regTitle);
        regTitle.setTypeface(font);



        Button btn = (Button) findViewById(R.id.regBtn);
        btn.setTypeface(font);
        btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.regBtn:
            {
                registerNewUser();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks run in order: valid e-mail, four digits in the first PIN, both PINs equal; the first
     * failure shows its message and stops. Fewer than four is the only short case, as the watcher
     * never stores more than four.
     */
    private void registerNewUser()
    {
        CharSequence eMail = mRegMail.getText();
        if (!isValidEmail(eMail))
        {
            showPopupMessage(R.string.reg_pass_email_not_valid);
        }
        else if (mPass1_.length() < 4)
        {
            showPopupMessage(R.string.reg_pass_to_short);
        }
        else if (!mPass1_.toString().equals(mPass2_.toString()))
        {
            showPopupMessage(R.string.reg_pass_not_equals);
        }
        else
        {
            // On success the e-mail and PIN are stored locally and sent with an empty nickname;
            // GotoStep2 runs right after execute returns, and nothing here looks at the server's
            // reply.
            HelperUtils.setEmail(eMail.toString());
            HelperUtils.setParentPass(mPass1_.toString());
            HashMap<String, String> reg = new HashMap<String, String>();
            reg.put(ServerApiHelper.KEY_EMAIL, eMail.toString());
            reg.put(ServerApiHelper.KEY_PASS, mPass1_.toString());
            reg.put(ServerApiHelper.KEY_NICKNAME, "");
            ServerApiHelper serverApiHelper = new ServerApiHelper(reg, this);
            serverApiHelper.execute(ServerApiHelper.METHOD_NEW_USER);
            GotoStep2();
        }
    }

    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        }
        else
        {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Reveals the stacked step-two layout over step one and opens the popup that later receives
     * the avatar path in onActivityResult.
     */
    private void GotoStep2() {
        mRegistrationStep2.setVisibility(View.VISIBLE);
        mRegistrationStep1.setVisibility(View.INVISIBLE);
        InitialStep2Popup.showPopup(this);
    }
}
