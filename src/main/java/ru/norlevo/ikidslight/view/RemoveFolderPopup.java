/*
 * Confirmation dialog for deleting a folder, showing its name in quotes. Cancel and the close
 * button only dismiss it; delete opens PasswordPopup in REMOVE_FOLDER mode with the stored folder
 * id and then dismisses, so the deletion itself is left to that popup.
 */
package ru.norlevo.ikidslight.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.interfaces.BaseDialogInterface;

public class RemoveFolderPopup extends BaseDialog implements View.OnClickListener,
		BaseDialogInterface {
	/**
	 * Folder id handed to PasswordPopup when delete is pressed.
	 */
	private int mId;

	public RemoveFolderPopup(Context context, String folderName, int folderId) {
		super(context, R.layout.remove_folder_popup);
		this.mId = folderId;
		initElements(folderName);
	}

	private void initElements(String folderName) {

		Typeface typeface = IKidsApplication.getApplication(mContext).getFont();
		TextView textView = (TextView) findViewById(R.id.del_folder_text_edit);
		textView.setTypeface(typeface);
		// The message is the resource text, a space, then the folder name in double quotes.
		textView.setText(mContext.getResources().getString(
				R.string.del_folder_popup_text)
				+ " \"" + folderName + "\"");

		Button cancelBtn = (Button) findViewById(R.id.del_folder_cancel_btn);
		cancelBtn.setOnClickListener(this);
		cancelBtn.setTypeface(typeface);

		Button deleteBtn = (Button) findViewById(R.id.del_folder_del_btn);
		deleteBtn.setOnClickListener(this);
		deleteBtn.setTypeface(typeface);
		
		Button closeFolderBtn = (Button) findViewById(R.id.remove_folder_popup_close_btn);
		closeFolderBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.del_folder_cancel_btn:
		case R.id.remove_folder_popup_close_btn:
			dismiss();
			break;
		case R.id.del_folder_del_btn:
			PasswordPopup.showPopup(mContext, PasswordPopup.REMOVE_FOLDER, mId);
			dismiss();
			break;
		default:
			break;
		}
	}
}
