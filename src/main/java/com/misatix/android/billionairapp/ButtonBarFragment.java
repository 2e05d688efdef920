/*
 * Supplies a bar of five navigation buttons shared by several screens. onCreateView wires every
 * button to this fragment, and onClick finishes the hosting activity and starts the chosen one.
 * Except for home, a button does nothing when the host already is the target's class.
 */
package com.misatix.android.billionairapp;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ButtonBarFragment extends Fragment implements View.OnClickListener
{

	@Override
	public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.button_fragment, container, false);
		view.findViewById(R.id.onHome).setOnClickListener(this);
		view.findViewById(R.id.onMessenger).setOnClickListener(this);
		view.findViewById(R.id.onClouds).setOnClickListener(this);
		view.findViewById(R.id.onFileManager).setOnClickListener(this);
		view.findViewById(R.id.onSettings).setOnClickListener(this);
		return view;
	}
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.onHome:
			{
				// Home reuses an existing FunctionChoiceActivity: CLEAR_TOP closes the activities
				// above it and SINGLE_TOP avoids creating a second instance.
				getActivity().finish();
				Intent intent = new Intent(getActivity(), FunctionChoiceActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			}
			case R.id.onMessenger:
			{
				// The check compares exact classes, so a subclass of the target still counts as a
				// different screen.
				if (!getActivity().getClass().equals(ChatPickerActivity.class))
				{
					getActivity().finish();
					Intent intent = new Intent(getActivity(), ChatPickerActivity.class);
					startActivity(intent);
				}
				break;
			}
			case R.id.onClouds:
			{
				if (!getActivity().getClass().equals(CloudFileManagerActivity.class))
				{
					getActivity().finish();
					Intent intent = new Intent(getActivity(), CloudFileManagerActivity.class);
					// A negative stored index is clamped to 0, and the index travels as the
					// intent's data, e.g. the URI string "0".
					long cloudIndex = FileTransferActivity.getSharedPreferencesInt("defaultCloudIndex");
					if (cloudIndex < 0)
						cloudIndex = 0;
					intent.setData(Uri.parse("" + cloudIndex));
					startActivity(intent);
				}
				break;
			}
			case R.id.onFileManager:
			{
				if (!getActivity().getClass().equals(FileManagerActivity.class))
				{
					getActivity().finish();
					// Appending "/" and then taking getPath() passes the download folder as a path
					// string with a trailing slash.
					Uri uri = Uri.parse(App.mDownloadFolder +  "/");
					Intent intent = new Intent(getActivity(), FileManagerActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("folder", uri.getPath());
					startActivity(intent);
				}
				break;
			}
			case R.id.onSettings:
			{
				if (!getActivity().getClass().equals(MoreSettingsActivity.class))
				{
					getActivity().finish();
					Intent intent = new Intent(getActivity(), MoreSettingsActivity.class);
					startActivity(intent);
				}
				break;
			}
		}
	}
}
