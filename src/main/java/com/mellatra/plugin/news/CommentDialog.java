/*
 * Shows a comment editor as a dialog fragment and keeps an unsent draft in SpUtils under the key
 * passed as hash. The draft is read when the dialog is built and written into the text field once
 * the activity is created. In onDestroy it is saved again if the field holds text, or removed if
 * the field is empty. Sending hands the text to an OnCommentListener; when the system re-creates
 * the dialog through the empty constructor, onCreate restores hash from the arguments and uses the
 * hosting activity as that listener.
 */
package com.mellatra.plugin.news;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.socialize.utils.Log;
import com.mellatra.core.util.SpUtils;

public class CommentDialog extends DialogFragment implements View.OnClickListener {
	private String tag = CommentDialog.class.getSimpleName();
	private Context context;
	private ViewHolder holder;
	private OnCommentListener onListener;
	private String hash;
	private SpUtils spUtils;
	private String value;
	/**
	 * The system re-creates the dialog through this; onCreate takes the rest from its arguments
	 * and activity.
	 */
	public CommentDialog() {
		super();
	}
	/**
	 * Keeps hash in the arguments bundle as well as in the field, so a re-created instance can
	 * find the same draft key; any stored draft becomes value through toString.
	 */
	public CommentDialog(Context context,String hash,OnCommentListener onListener) {
		super();
		this.context = context;
		this.onListener=onListener;
		this.hash=hash;
		Bundle args = new Bundle();
		args.putString("hash", hash);
		setArguments(args);
		spUtils=SpUtils.getInstance(context);
		Object o=spUtils.get(hash);
		if(o!=null){
			value=o.toString();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "onCreate");
		// hash is null only after the no-argument constructor, which is how a system re-creation
		// is told apart from a fresh dialog.
		if (hash == null) {
			// Re-created: the activity that opened the dialog sends the comment.
			context = getActivity();
			onListener = (OnCommentListener) context;
			hash = getArguments().getString("hash");
			spUtils = SpUtils.getInstance(context);
			value = spUtils.get(hash);
		}
		setStyle(STYLE_NORMAL,
				android.R.style.Theme_Holo_Light_DialogWhenLarge_NoActionBar);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView has built holder, so the saved draft, or null when there is
		// none, can be put into the field here.
		holder.setText(value);
		Log.d(tag, "onActivityCreated");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(tag, "onDestroy");
		if(TextUtils.isEmpty(holder.getText())){
			spUtils.remove(hash);
		}else{
			spUtils.put(hash, holder.getText());
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(tag, "onCreateView");
		View view = inflater.inflate(R.layout.comment_dialog, container);
		holder = new ViewHolder(view);

		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#66000000")));
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			// An empty field keeps the dialog open, shows a short toast and moves focus back to
			// the editor.
			if (TextUtils.isEmpty(holder.getText())) {
				Toast.makeText(context, "说点什么吧", Toast.LENGTH_SHORT).show();
				holder.editText1.requestFocus();
			} else {
				// Closed first, so the draft saved in onDestroy comes before the post's answer drops it.
				String text = holder.getText();
				dismiss();
				if(onListener!=null){
					onListener.onSend(text);
				}
			}
			break;
		case R.id.rl_m:
			dismiss();
			break;
		default:
			break;
		}
	}

	class ViewHolder {
		private EditText editText1;
		private Button button1;

		public ViewHolder(View v) {
			super();
			editText1 = v.findViewById(R.id.editText1);
			button1 = v.findViewById(R.id.button1);
			button1.setOnClickListener(CommentDialog.this);
			v.findViewById(R.id.rl_m).setOnClickListener(CommentDialog.this);
		}

		public String getText() {
			return editText1.getText().toString();
		}
		public void setText(String text){
			editText1.setText(text);
		}
	}
	public interface OnCommentListener{
		public void onSend(String text);
	}

	public interface DismissListener {
		void onDismissComplete(boolean confirm);
	}
}
