/*
 * Shows a chat group's members in a list, which can also serve as a checklist for choosing message
 * recipients. onCreate loads the members through XMPPTransfer and names each one from contact
 * data. It gives every member a type from 0 to 4 based on the last message and recent activity,
 * adds an "add another" entry of type 5, and sorts by type and then name. The adapter draws a
 * section header wherever the type changes. Clicks, checkbox changes, long-press deletion and the
 * add dialog all change the shared groupUsers list, and in select mode each change rewrites the
 * activity result.
 */
package com.misatix.android.billionairapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.misatix.android.billionairapp.IconContextMenu.IconContextMenuOnClickListener;
import com.misatix.android.billionairapp.XMPPTransfer.GroupMember;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupMemberActivity extends ListActivity implements OnCheckedChangeListener {
	/**
	 * The sorted list that the adapter reads. List positions are used as identities by the click,
	 * long-press and checkbox handlers, so any change must be followed by a refresh of the list
	 * view.
	 */
	private ArrayList<GroupMember> groupUsers;

	private String groupId;

	/**
	 * Read from the "selectMembers" extra. When true, checkboxes are shown and the activity result
	 * carries the checked user ids. When false, the result is RESULT_OK with no data.
	 */
	private boolean selectMembers;
	
	/**
	 * Stays null when the "lastMsgUsers" extra is absent. The type-1 test checks for null before
	 * calling contains.
	 */
	private ArrayList<String> messageUserIds;

	@Override
	protected void onStart() {
		super.onStart();
		App.setCurrentActivity(this);
	}

@Override
	protected void onCreate(Bundle instance) {
		super.onCreate(instance);
		selectMembers = getIntent().getBooleanExtra("selectMembers", false);
		if (selectMembers)
			setTitle(R.string.sendTo);
		else
			setTitle(R.string.members);
		groupId = getIntent().getStringExtra("groupId");

		// The user id of the last message's sender, or null. A member matching it becomes type 0
		// and heads the list.
		String msgSender = getIntent().getStringExtra("msgSender");

		String lastMsgUsersString[] = getIntent().getStringArrayExtra("lastMsgUsers");
		if (lastMsgUsersString != null) {
			messageUserIds = new ArrayList<String>(Arrays.asList(lastMsgUsersString));
		}
		
		new XMPPTransfer(false);
		GroupMember[] usersFromDb = XMPPTransfer.getChatGroupUsers(groupId);
		groupUsers = new ArrayList<GroupMember>();		
			
		for (GroupMember groupMember : usersFromDb) {
			// build up group member name out of all available additional infos (name and phone number)
			String strName = XMPPTransfer.getStringFromContactDBbyUserid(groupMember.userid, 2);
			String strPhone = XMPPTransfer.getStringFromContactDBbyUserid(groupMember.userid, 4);
			// Each member gets a display name for sorting and display. For example, a name "Ann"
			// and a phone "123" become "Ann (123)", and a member with neither becomes "?".
			if ((strName == null) && (strPhone == null))
				groupMember.name = "?";
			else if (strName == null)
				groupMember.name = strPhone;
			else if (strPhone == null)
				groupMember.name = strName;
			else
				groupMember.name = strName + " (" + strPhone + ")";
				
			// add group member
			if ((msgSender != null) && (msgSender.equals(groupMember.userid))){
				// Sender of last message
				groupMember.checked = !XMPPTransfer.getBoolFromContactDBbyUserid(groupMember.userid, 10);
				groupMember.type = 0;
				groupUsers.add(groupMember);
			}
			else if ((messageUserIds != null) && (messageUserIds.contains(groupMember.userid))) {
				// Group members who were part of the last group message send action
				groupMember.checked = !XMPPTransfer.getBoolFromContactDBbyUserid(groupMember.userid, 10);
				groupMember.type = 1;
				groupUsers.add(groupMember);
			}
			else {
				// The current time in seconds, shifted by the stored server-versus-local offset,
				// so it is comparable with lastTime. The window is 3600*24*30 = 2,592,000 seconds.
				// A member whose lastTime is at or before currTime - 2,592,000 falls through to
				// type 4.
				long currTime = (System.currentTimeMillis()/1000) + App.mDiffNosServerTimeVsLocalTime;
				if (groupMember.lastTime > currTime-(3600*24*30)) {
					// Active users who accepted group chat request
					if (groupMember.state == 1) {
						groupMember.type = 2;
						groupUsers.add(groupMember);
					}
					//Active users who not yet accepted group chat request
					else {
						groupMember.type = 3;
						groupUsers.add(groupMember);
					}				
				}
				else {
					// Users without activity in the last 30 days
					groupMember.type = 4;
					groupUsers.add(groupMember);
				}
			}
		}
		
		// add another entry for option to add new GroupMember manually
		GroupMember gm = new GroupMember();
		gm.name = "";
		gm.type = 5;
		gm.checked = false;
		groupUsers.add(gm);

		// Sorting by type difference first keeps the groups in order 0 to 5. That is what the
		// header logic in bindView expects. Names never compare null here, because every entry got
		// a non-null name above.
		Collections.sort(groupUsers, new Comparator<GroupMember>() {
			@Override
			public int compare(GroupMember object1,
					GroupMember object2) {
				if (object1.type != object2.type)
					return object1.type - object2.type;
				return object1.name.compareTo(object2.name);
			}
		});
		if (instance != null) {
			String checked = instance.getString("checked");
			// The saved string has the form ":id1:id2", and each id is matched exactly; the "add
			// another" entry has a null userid and is always left unchecked.
			if (checked != null)
				for (GroupMember object : groupUsers)
					object.checked = object.userid != null && Arrays.asList(checked.split(":")).contains(object.userid);
		}
		setListAdapter(new MemberAdapter());
		getListView().setLongClickable(true);
		
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view,
					final int pos, long id) {
				// The size check means the list holds at least one member besides the add entry.
				if (view != null && groupUsers.size() > 1) {
					final GroupMember gm = groupUsers.get(pos);
					// the "add another" entry cannot be deleted
					if (gm.type == 5)
						return true;
					IconContextMenu menu = new IconContextMenu(GroupMemberActivity.this);
					menu.addItem(R.string.delete, R.drawable.delete, 2379001, false);				
					menu.setOnClickListener(new IconContextMenuOnClickListener() {
						@Override
						public void onClick(int which) {
							if (which == 2379001) {
								// The member is removed from the stored group first and then from
								// the local list by its long-press position. After that the
								// adapter is notified so the rows re-bind with their new
								// positions.
								XMPPTransfer.deleteChatGroupUser(groupId, gm.userid);
								groupUsers.remove(pos);
								((MemberAdapter) getListView().getAdapter()).notifyDataSetChanged();
								getListView().invalidateViews();
								if (selectMembers)
									updateResult();
							}
						}
					});
					Dialog dlg = menu.createMenu(gm.name, 0);
					dlg.show();
					App.fixDlgStyle(dlg);
				}
				return true;
			}
		});
		getListView().setBackgroundColor(Color.WHITE);
		// In select mode the result is set right away, so pressing back immediately still returns
		// the preselected recipients.
		if (selectMembers)
			updateResult();
		else
			setResult(RESULT_OK, null);
	}

	/**
	 * Collects the userid of every checked entry into the "userids" extra. The add entry never
	 * counts, because its checkbox is hidden and clicking it opens the dialog instead of toggling
	 * it.
	 */
	void updateResult() {
		ArrayList<String> result = new ArrayList<String>(); 
		for (GroupMember gm : groupUsers)
			if (gm.checked)
				result.add(gm.userid);
		Intent retIntent = new Intent();
		retIntent.putStringArrayListExtra("userids", result);
		setResult(RESULT_OK, retIntent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// Builds a string from the checked user ids, each one prefixed with ":". If nothing is
			// checked the string is empty, and restoring it leaves every member unchecked.
			String checkedList = "";
			for (GroupMember gm : groupUsers)
				if (gm.checked)
					checkedList = checkedList + ":" + gm.userid;
			outState.putString("checked", checkedList);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onListItemClick(ListView l, final View v, int position, long id) {
		if (l != null)
			super.onListItemClick(l, v, position, id);
		// add another person
		if (position == groupUsers.size()-1) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.addToGroup);
			List<XMPPTransfer.XMPPContact> contacts = XMPPTransfer.getAllRegisteredContactsFromDB();
			final ArrayList<GroupMember> pers = new ArrayList<GroupMember>();
			for (XMPPTransfer.XMPPContact xc : contacts) {
				if (xc.isGroup == 0) {
					// Offers only single (non-group) contacts that are not already members and
					// whose registered number differs from both cached own numbers.
					boolean notinlist = true;
					for (GroupMember gm0 : groupUsers)
						if (gm0.userid != null && gm0.userid.equals(xc.userid)) {
							notinlist = false;
							break;
						}
					boolean is_own_nr = xc.regPhonenumber != null && 
							(xc.regPhonenumber.equals(XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr"))
									|| xc.regPhonenumber.equals(XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrAdd")));
					if (notinlist && !is_own_nr) {
						if (xc.regPhonenumber != null && xc.regPhonenumber.equals("55566727777877678"))
							continue;
						GroupMember gm = new GroupMember();
						gm.name = xc.name + " (" + xc.orgPhonenumber + ")";
						gm.userid = xc.userid;
						gm.checked = false;
						gm.state = 1;
						// Type 4 places the newly added people before the add entry when
						// groupUsers is sorted again, which keeps that entry last.
						gm.type = 4;
						pers.add(gm);
					}
				}
			}
			if (pers.size() > 0) {
				Collections.sort(pers, new Comparator<GroupMember>() {
					@Override
					public int compare(GroupMember object1,
							GroupMember object2) {
						return object1.name.compareTo(object2.name);
					}
				});
				final ArrayList<String> values = new ArrayList<String>();
				for (GroupMember ct : pers)
					values.add(ct.name);
				// Passing null for the checked array starts every item unchecked, which matches
				// gm.checked = false. The listener keeps pers in step with the ticks.
				builder.setMultiChoiceItems(values.toArray(new String[values.size()]), null, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						pers.get(which).checked = isChecked;
					}
				});
				builder.setNegativeButton(android.R.string.no, null);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The people ticked in the dialog are appended and the whole list is
						// sorted again, so the section order and the last-position rule still
						// hold.
						AlertDialog alert = (AlertDialog) dialog;
						for (int i = 0; i < pers.size(); ++i) {
							if (pers.get(i).checked)
								groupUsers.add(pers.get(i));
						}
						Collections.sort(groupUsers, new Comparator<GroupMember>() {
							@Override
							public int compare(GroupMember object1,
									GroupMember object2) {
								if (object1.type != object2.type)
									return object1.type - object2.type;
								return object1.name.compareTo(object2.name);
							}
						});
						try {
							alert.dismiss();
						} catch (Exception e) {
						}
						getListView().invalidateViews();
						// The stored group is rewritten as groupId followed by ":userid" for every
						// checked entry. For example, with only "b" and "c" checked the string
						// becomes "groupId:b:c".
						String newList = groupId;
						for (GroupMember ct : groupUsers)
							if (ct.checked)
								newList += ":" + ct.userid;
						XMPPTransfer.updateChatGroupUsers(newList, false);
						if (selectMembers)
							updateResult();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				App.fixDlgStyle(alert);
			}
		} else if (selectMembers) {
			// The model is flipped first and then pushed to the checkbox. The checkbox listener
			// then writes the same value again and refreshes the result.
			groupUsers.get(position).checked = !groupUsers.get(position).checked;
			CheckBox cb = (CheckBox) v.findViewById(R.id.use_contact);
			cb.setChecked(groupUsers.get(position).checked);
			updateResult();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The send action appears only in select mode on Honeycomb or later. Choosing it just
		// finishes the activity, which returns the result that updateResult last set.
		if (selectMembers && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			menu.add(0, 2379101, 0, getResources().getString(R.string.sendTo));
			menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.getItem(0).setIcon(R.drawable.send_multi);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		if (mi.getItemId() == 2379101) {
			finish();
			return true;
		}
		return false;
	}

	class MemberAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return groupUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return groupUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = getLayoutInflater();
				v = inflater.inflate(R.layout.group_member_row, parent, false);
			}
			bindView(position, v);
			return v;
		}

		private void bindView(int position, View row) {
			// The row is tagged with its position before setChecked runs. A recycled row still
			// carries this activity as its listener, so any callback fired by setChecked writes
			// the value back to the position being bound now.
			row.setTag(position);
			TextView separator = (TextView) row.findViewById(R.id.sectionHeader);
			GroupMember groupMember = groupUsers.get(position);
			// A header is shown at position 0 and wherever the type differs from the row above.
			// For example, the types [0,2,2,5] give headers at positions 0, 1 and 3.
			if (position == 0 || groupUsers.get(position-1).type != groupMember.type) {
				separator.setVisibility(View.VISIBLE);
				switch (groupMember.type) {
				case 0:
					separator.setText(getString(R.string.membertypeLastSender));
					break;
				case 1:
					separator.setText(getString(R.string.membertypeLastMessage));
					break;
				case 2:					
					separator.setText(getString(R.string.membertypeApprovedActive));
					break;
				case 3:
					separator.setText(getString(R.string.membertypeOtherActive));
					break;
				case 4:
					separator.setText(getString(R.string.membertypeInactive));
					break;
				case 5:
					separator.setText(getString(R.string.membertypeAddFurther));
					break;
				}
			} else
				separator.setVisibility(View.GONE);
			CheckBox checkBox = (CheckBox) row.findViewById(R.id.use_contact);
			checkBox.setVisibility(groupMember.type == 5 ? View.GONE : View.VISIBLE);			
			checkBox.setChecked(groupMember.checked);
			// In member-only mode the checkbox is hidden for every row, whatever its type.
			if (selectMembers)
				checkBox.setOnCheckedChangeListener(GroupMemberActivity.this);
			else
				checkBox.setVisibility(View.GONE);
			ImageView img = (ImageView) row.findViewById(R.id.profile_pic);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				img.setClipToOutline(true);
			Uri userimg = XMPPTransfer.getContactImageURIbyUserid(groupMember.userid);
			// The add entry always shows the add icon. Other members show their contact image, or
			// a default picture when the URI is null or empty.
			if (groupMember.type == 5)
				img.setImageResource(R.drawable.add);
			else if (userimg != null && !userimg.equals(Uri.EMPTY))
				img.setImageURI(userimg);
			else
				img.setImageResource(R.drawable.user_profile);
			TextView txtName = (TextView) row.findViewById(R.id.name);
			txtName.setText(groupMember.name);
		}

		@Override
		public int getViewTypeCount() {
			// A single view type lets any recycled row be re-bound at any position.
			return 1;
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Finds the row position through the tag that bindView set on the row root. This depends
		// on the checkbox being nested exactly two levels below that root in group_member_row.
		int p = (Integer) ((View) buttonView.getParent().getParent())
				.getTag();
		groupUsers.get(p).checked = isChecked;
		updateResult();
	}
}
