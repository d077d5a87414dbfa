/*
 * Lets the user manage the list of NTP server names that are saved to a text file in the app's
 * data directory, falling back to the built-in array R.array.ntpserver when no saved list exists.
 * getNtpServer fills mServers, prepareData turns it into row maps, and setListAdapter hands those
 * rows to MyAdapter. Add, rename and delete change mServers, redraw the list and then call
 * writeToFile. Checked rows are tracked in the shared MyAdapter.selected list. The preferred
 * server name is kept in SharedPreferences and is renamed or cleared along with its list entry.
 */
package com.ixtemex.timecalibrator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Selection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtemex.timecalibrator.model.AbstractTemplateActivity;
import com.ixtemex.timecalibrator.utils.MyAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetServerActivity extends AbstractTemplateActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {

	public ListView list;
	public Button add;
	public Button delete;
	public Button restore;
	private ImageButton back;

	public List<String> mServers;
	public List<Map<String, String>> data;
	public String[] froms;

	private SharedPreferences betterServer;
	/**
	 * Preferred server name read from SharedPreferences under SERVER_KEY; an empty string means
	 * none is set.
	 */
	private String server;

	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	private final int MODIFY_SERVER = 1;

	private final int ADD_SERVER = 2;
	private final int DELETE_SERVER_ERROR = 3;
	private final int WRITE_FILE_ERROR = 4;
	private final int READ_FILE_ERROR = 5;

	private final int SERVER_EXSIT = 6;
	private final int SERVER_NULL = 7;

	private final String SERVER_KEY = "Server";
	private final String SHARED_NAME = "BetterServer";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_server);

		list = (ListView) findViewById(R.id.set_server_list);
		add = (Button) findViewById(R.id.add_server);
		delete = (Button) findViewById(R.id.delete_server);
		restore = (Button) findViewById(R.id.reset_server);
		back = (ImageButton) findViewById(R.id.ntp_server_back);

		betterServer = getSharedPreferences(SHARED_NAME, MODE_PRIVATE);
		// Loaded before the list is built so rename and delete can compare list entries against
		// it.
		server = betterServer.getString(SERVER_KEY, "");
		getNtpServer();
		setListAdapter();
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		add.setOnClickListener(this);
		delete.setOnClickListener(this);
		restore.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (list != null) {
			list = null;
		}
		if (mServers != null) {
			mServers = null;
		}
		if (data != null) {
			data = null;
		}
		if (froms != null) {
			froms = null;
		}
		// MyAdapter.selected is static, so it is emptied here or the checked names would carry
		// over to the next time this screen opens.
		MyAdapter.selected.clear();
	}

	public void getNtpServer() {
		// Starting from a fresh list means a saved file that holds only whitespace leaves mServers
		// empty rather than null, which setListAdapter then treats as having no saved list.
		mServers = new ArrayList<String>(); // Do NOT forget this statement
		if (!readFromFile()) {
			String[] names = getResources().getStringArray(R.array.ntpserver);
			for (int i = 0; i < names.length; i++) {
				mServers.add(names[i]);
			}
		}
	}

	/**
	 * Builds one map per server under the key "server" in list order, reusing the existing data
	 * list so its identity stays the same across refreshes.
	 */
	public void prepareData() {
		if (data == null) {
			data = new ArrayList<Map<String, String>>();
		} else {
			data.clear();
		}
		for (int i = 0; i < mServers.size(); i++) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("server", mServers.get(i));
			data.add(item);
		}
	}

	public void setListAdapter() {

		// An empty list deletes the saved file so that getNtpServer falls back to the resource
		// array; the recursive call stops once that array yields at least one name.
		if (mServers == null || mServers.size() == 0) {
			// Empty list: drop the saved file and fall back to the default servers
			File serFile = new File("/data/data/com.ixtemex.timecalibrator/Servers.ini");
			if (serFile.exists()) {
				serFile.delete();
			}
			getNtpServer();
			setListAdapter();
		} else {
			prepareData();
			MyAdapter adapter = new MyAdapter(this, data);
			list.setAdapter(adapter);
			list.invalidate();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		TextView text;
		text = (TextView) view.findViewById(R.id.set_server_servername);
		final EditText edit = new EditText(this);
		edit.setSingleLine();
		final String serverStr = (String) text.getText();
		edit.setText(serverStr);
		// Places the cursor at the end of the current name.
		Selection.setSelection(edit.getText(), serverStr.length());
		new AlertDialog.Builder(SetServerActivity.this)
				.setTitle(R.string.modify)
				.setIcon(android.R.drawable.ic_dialog_alert).setView(edit)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Update the item
								Log.d(serverStr, edit.getText().toString());
								final String serverName = edit.getText()
										.toString();
								// An unchanged name passes this check and then does nothing below,
								// so pressing OK without editing is a no-op; an empty name shows
								// SERVER_NULL and a clash shows SERVER_EXSIT.
								if (serverName == null || serverName.equals("")
										|| (!checkList(serverName) && !serverStr.equals(serverName))) {
									showDialog(serverName.equals("") ? SERVER_NULL : SERVER_EXSIT);
									return;
								}
								if (!serverStr.equals(serverName)) {

									for (int i = 0; i < mServers.size(); i++) {

										// If the renamed entry is the preferred server, the
										// preference and the cached field follow the new name.
										if (mServers.get(i).equals(serverStr) && serverStr.equals(server)) {
											betterServer.edit().putString(SERVER_KEY, serverName).commit();
											server = serverName;
										}
										// Only the first entry equal to the old name is replaced.
										if (mServers.get(i).equals(serverStr)) {

											mServers.set(i, serverName);
											break;
										}
									}
									setListAdapter();

									writeToFile();
									Log.d("1111", "text changed");
								}
							}
						}).setNegativeButton(R.string.cancel, null).create().show();
		return true;
	}

	/**
	 * Returns false (taken) when the candidate ends with any listed name, so "time.abc" is
	 * rejected if "abc" is already listed; an empty list always returns true.
	 */
	public boolean checkList(String serverName) {

		for (int i = 0; i < mServers.size(); i++) {
			if (serverName.endsWith(mServers.get(i))) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CheckBox box = (CheckBox) view.findViewById(R.id.set_server_checkbox);
		// The row's checkbox is toggled by hand and its name is mirrored in MyAdapter.selected,
		// which the delete button reads.
		box.setChecked(!box.isChecked());
		TextView text = (TextView) view.findViewById(R.id.set_server_servername);
		if (box.isChecked()) {
			MyAdapter.selected.add(text.getText().toString());
		} else {
			MyAdapter.selected.remove(text.getText().toString());
		}
	}

	public void writeToFile() {

		FileOutputStream outStream = null;
		File serFile = new File("/data/data/com.ixtemex.timecalibrator/Servers.ini");

		try {
			// The file is either deleted or created here; opening the stream below creates it
			// again in both cases.
			if (serFile.exists()) {
				serFile.delete();
			} else {
				serFile.createNewFile();
			}
			outStream = new FileOutputStream(serFile);
			StringBuilder serBuild = new StringBuilder();
			for (int i = 0; i < mServers.size(); i++) {
				// Each name is followed by "\r\n", the separator readFromFile splits on; bytes use
				// the platform default charset.
				serBuild.append(mServers.get(i) + "\r\n");
			}
			String serStr = serBuild.toString();

			byte[] buff = serStr.getBytes();
			outStream.write(buff);
			outStream.flush();
			outStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure shows the WRITE_FILE_ERROR dialog while mServers keeps the change in
			// memory.
			showDialog(WRITE_FILE_ERROR);
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Returns false only when the file is missing or reading throws; an existing file returns true
	 * even when it is blank, leaving mServers as it was.
	 */
	public boolean readFromFile() {
		File filePath = new File("/data/data/com.ixtemex.timecalibrator/Servers.ini");
		FileInputStream inputStream = null;
		try {
			if (filePath.exists()) {
				inputStream = new FileInputStream(filePath);

				// The whole file is read in one go; trim() strips the trailing "\r\n".
				byte[] contentbyte = new byte[(int) filePath.length()];
				inputStream.read(contentbyte);
				String fileContent = new String(contentbyte).trim();
				if (!fileContent.equals("")) {
					// Names are split on "\r\n" only, matching what writeToFile writes.
					String[] serStr = fileContent.split("\r\n");
					mServers = new ArrayList<String>();
					for (int i = 0; i < serStr.length; i++) {
						mServers.add(serStr[i]);
					}
					inputStream.close();
				}
			} else {
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			showDialog(READ_FILE_ERROR);
			return false;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return true;

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.add_server:
			showDialog(ADD_SERVER);
			break;
		case R.id.delete_server:
			// Walking backwards lets remove(i) drop each handled entry without shifting the ones
			// not yet visited.
			for (int i = MyAdapter.selected.size() - 1; i >= 0; i--) {
				// A String argument selects remove(Object), which removes the first matching name
				// rather than an index.
				mServers.remove(MyAdapter.selected.get(i));
				System.out.println("selected item ==> "
						+ MyAdapter.selected.get(i)
						+ "  server ==>" + server);
				// Deleting the preferred server clears the stored preference but leaves the cached
				// server field as it was.
				if (MyAdapter.selected.get(i).equals(server)) {
					betterServer.edit().putString(SERVER_KEY, "").commit();
				}
				MyAdapter.selected.remove(i);
			}
			// If every server was deleted, setListAdapter reloads the defaults, and writeToFile
			// then saves them to the file.
			setListAdapter();
			writeToFile();
			break;
		case R.id.reset_server:
			// Reset deletes the saved list and reloads the defaults without writing a new file, so
			// the file stays absent until the next edit.
			File serFile = new File("/data/data/com.ixtemex.timecalibrator/Servers.ini");

			if (serFile.exists()) {
				serFile.delete();
			}
			getNtpServer();
			setListAdapter();
			break;
		case R.id.ntp_server_back:
			// A constructed back-key event goes to onKeyDown, then the activity is finished.
			onKeyDown(KeyEvent.KEYCODE_BACK,
					new KeyEvent(0, KeyEvent.KEYCODE_BACK, 0, 0, 158, 8));
			finish();
			break;
		default:
			break;
		}

	}

	@Override
	public Dialog onCreateDialog(int id) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(
				SetServerActivity.this);
		switch (id) {
		case ADD_SERVER:
			// showDialog builds each id's dialog once and reuses it, so this EditText persists
			// between openings; it is cleared after each attempt so the next opening starts blank.
			final EditText edit = new EditText(this);
			edit.setSingleLine();

			dialog.setTitle(R.string.add_server)
					.setIcon(android.R.drawable.ic_input_add)
					.setView(edit)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									String serverName = edit.getText()
											.toString();
									if (serverName == null
											|| serverName.equals("")) {
										showDialog(SERVER_NULL);
									} else {
										if (!checkList(serverName)) {
											edit.setText("");
											showDialog(SERVER_EXSIT);

										} else {
											edit.setText("");
											// A new server is appended at the end of the list,
											// then the list is redrawn and saved.
											mServers.add(serverName);

											setListAdapter();

											writeToFile();
										}
									}
								}
							}).setNegativeButton(R.string.cancel, null);
			break;
		case DELETE_SERVER_ERROR:
			dialog.setTitle(R.string.error_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.delete_server_error)
					.setNegativeButton(R.string.ok, null);
			break;
		case WRITE_FILE_ERROR:
			dialog.setTitle(R.string.error_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.write_to_file_error)
					.setNegativeButton(R.string.ok, null);
			break;
		case READ_FILE_ERROR:
			dialog.setTitle(R.string.error_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.read_file_error)
					.setNegativeButton(R.string.ok, null);
			break;
		case SERVER_EXSIT:
			dialog.setTitle(R.string.error_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.server_name_exist)
					.setNegativeButton(R.string.ok, null);
			break;
		case SERVER_NULL:
			dialog.setTitle(R.string.error_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.server_name_null)
					.setNegativeButton(R.string.ok, null);
			break;
		}

		// For an id with no case, the builder has no content and an empty dialog is returned.
		return dialog.create();
	}

}
