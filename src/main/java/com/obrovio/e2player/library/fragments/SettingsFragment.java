/*
 * Shows and edits the connection settings of one stored receiver address as a list of rows, saving
 * each change straight to the database. SettingsAdapter computes how many rows to show from the
 * address's transcoder and authentication flags, and both the adapter and the click handler map
 * each visible row back to a fixed logical slot from 0 to 14. Clicking a row either flips a
 * boolean, opens a pick list, or opens a text field. After every saved change the handler calls
 * Database.updateAddress, refreshes the adapter and sets the need_update preference to 1.
 * setAddressId must be called after onCreateView, because it uses the adapter and database created
 * there.
 */
package com.obrovio.e2player.library.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrovio.e2player.library.data.Picon;
import com.obrovio.e2player.library.data.Picons;
import com.obrovio.e2player.library.database.Address;
import com.obrovio.e2player.library.database.Database;
import com.obrovio.e2player.library.dialogs.DialogBuilder;

import de.eltalor.gbplayer2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment holding the settings list; the address to edit is chosen with setAddressId.
 */
public class SettingsFragment extends Fragment {
	private View mView = null;
	private SettingsAdapter mAdapter = null;
	private Database mDatabase = null;
	/**
	 * Stays -1 until setAddressId supplies a real database id.
	 */
	private int mAddressId = -1;
	/**
	 * The fragment's own copy of the address, which the click handlers change in place before
	 * saving; it is separate from the adapter's copy.
	 */
	private Address mAddress = null;
	
	/**
	 * Builds the list view and wires the row click handler; the returned view has no rows until an
	 * address id is set.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// One Database instance, passed to the adapter as well, so the fragment's writes and the
		// adapter's reads use the same object.
		mDatabase = new Database(getActivity());

		mView = inflater.inflate(R.layout.settings_view, container, false);

		mAdapter = new SettingsAdapter(getActivity(), mDatabase);
		// Passes on whatever id is already stored, so a recreated view keeps showing the same
		// address.
		mAdapter.setAddressId(mAddressId);

		ListView listView = mView.findViewById(android.R.id.list);
		listView.setAdapter(mAdapter);
		// Handles a row click by translating the visible row index to its logical slot and acting
		// on that slot.
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
									int position_, long id) {
				// Logical slots are 0 description, 1 host, 2 DynDNS, 3 protocol, 4 HTTP port, 5
				// streaming port, 6 transcoder on, 7 transcoder type, 8 transcoder port, 9
				// authentication on, 10 username, 11 password, 12 zap before stream, 13 icons
				// path, 14 Wi-Fi SSID. Hidden rows are skipped by shifting the index upward, the
				// same way getView does.
				int position = position_;
				if (!mAddress.getTranscoderEnabled() && position >= 7) {
					position += 1; // TranscoderType
				}
				// Checked against the index already shifted above, so the order of these tests
				// matters. With transcoder and authentication both off, visible row 8 becomes 9,
				// then 10, then 12 (zap before stream).
				if ((!mAddress.getTranscoderEnabled()
						|| mAddress.getTranscoderType()!=1)
						&& position >= 8) {
					position += 1; // TranscoderPort
				}
				// Username and password hide together, so a single step of two is enough.
				if (!mAddress.getAuthenticationEnabled() && position >= 10) {
					position += 2; // Username, Password
				}
				if (position == 6) {
					// Toggling changes how many rows exist; the refresh below makes getCount and
					// getView read the saved flag again.
					mAddress.setTranscoderEnabled(!mAddress.getTranscoderEnabled());
					mDatabase.updateAddress(mAddress);
					mAdapter.notifyDataSetChanged();
					mDatabase.setPreference("need_update", "1");
				}
				else if (position == 7) {
					// Dialog entries are in the same order as the stored type values 1 and 2.
					final List<String> items = new ArrayList<>();
					items.add(getString(R.string.settings_transcoder_type_streamproxy));
					items.add(getString(R.string.settings_transcoder_type_embedded));
					DialogBuilder dialog = new DialogBuilder(getActivity());
					ListView listView = new ListView(getActivity());
					listView.setPadding(0, 0, 0, dp2px(34, getActivity()));
					ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
							android.R.layout.simple_list_item_1, items);
					listView.setAdapter(adapter);
					dialog.setCustomView(listView);
					dialog.setTitle(R.string.settings_transcoder_type);
					dialog.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog,
					    		int whichButton) {
					    }
					});
					final AlertDialog alertDialog = dialog.create();
					listView.setOnItemClickListener(new OnItemClickListener() {
						// This position is the index inside the dialog list and shadows the outer
						// row position.
						public void onItemClick(AdapterView<?> parent, final View view,
												int position, long id) {
							// Converts the list index to the stored type: 0 gives 1 (stream
							// proxy), 1 gives 2 (embedded). Only type 1 shows the transcoder port
							// row.
							final int value = position + 1;
							mAddress.setTranscoderType(value);
							// Saved before notifying, because the adapter reloads the address from
							// the database when it redraws.
							mDatabase.updateAddress(mAddress);
							mAdapter.notifyDataSetChanged();
							mDatabase.setPreference("need_update", "1");
							alertDialog.dismiss();
						}
					});
					alertDialog.show();
				}
				else if (position == 9) {
					mAddress.setAuthenticationEnabled(
							!mAddress.getAuthenticationEnabled());
					mDatabase.updateAddress(mAddress);
					mAdapter.notifyDataSetChanged();
					mDatabase.setPreference("need_update", "1");
				}
				else if (position == 12) {
					mAddress.setZapBeforeStream(
							!mAddress.getZapBeforeStream());
					mDatabase.updateAddress(mAddress);
					mAdapter.notifyDataSetChanged();
					mDatabase.setPreference("need_update", "1");
				}
				else if (position == 13) {
					final List<String> items = new ArrayList<>();
					// Kept final so the selection handler can look up the chosen entry's path by
					// the same index it had in the displayed names.
					final List<Picon> piconsPaths = Picons.getPiconsPaths(getActivity());
					for (int i = 0; i < piconsPaths.size(); i++) {
						items.add(piconsPaths.get(i).getName());
					}
					DialogBuilder dialog = new DialogBuilder(getActivity());
					ListView listView = new ListView(getActivity());
					listView.setPadding(0, 0, 0, dp2px(34, getActivity()));
					ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
							android.R.layout.simple_list_item_1, items);
					listView.setAdapter(adapter);
					dialog.setCustomView(listView);
					dialog.setTitle(R.string.settings_icons_path);
					dialog.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog,
					    		int whichButton) {
					    }
					});
					final AlertDialog alertDialog = dialog.create();
					listView.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, final View view,
												int position, long id) {
							// Stores the path of the chosen entry, not its name; row 13 turns it
							// back into a name for display.
							mAddress.setPiconPath(piconsPaths.get(position).getPath());
							mDatabase.updateAddress(mAddress);
							mAdapter.notifyDataSetChanged();
							mDatabase.setPreference("need_update", "1");
							alertDialog.dismiss();
						}
					});
					alertDialog.show();
				}
				else if (position == 14) {
					// Offers the SSIDs of the device's saved Wi-Fi networks as choices.
					WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
					List<WifiConfiguration> wifiList = wifiManager.getConfiguredNetworks();
					final List<String> items = new ArrayList<>();
					// The list is null while Wi-Fi is turned off
					if (wifiList != null) {
						for (WifiConfiguration network : wifiList) {
							// Strips one double quote at the start and one at the end, so a stored
							// value of "HomeNet" with quotes is listed as HomeNet.
							items.add(network.SSID.replaceAll("^\"|\"$", ""));
						}
					}
					DialogBuilder dialog = new DialogBuilder(getActivity());
					ListView listView = new ListView(getActivity());
					listView.setPadding(0, 0, 0, dp2px(34, getActivity()));
					ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
							android.R.layout.simple_list_item_1, items);
					listView.setAdapter(adapter);
					dialog.setCustomView(listView);
					dialog.setTitle(R.string.settings_wifi_ssid);
					dialog.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog,
					    		int whichButton) {
					    }
					});
					final AlertDialog alertDialog = dialog.create();
					listView.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, final View view,
												int position, long id) {
							// Saves the unquoted name exactly as it was listed.
							mAddress.setWifiSSID(items.get(position));
							mDatabase.updateAddress(mAddress);
							mAdapter.notifyDataSetChanged();
							mDatabase.setPreference("need_update", "1");
							alertDialog.dismiss();
						}
					});
					alertDialog.show();
				}
				else if (position == 3) {
					DialogBuilder dialog = new DialogBuilder(getActivity());
					ListView listView = new ListView(getActivity());
					// The dialog index matches this array: 0 stores HTTP, anything else stores
					// HTTPS.
					String[] items = { "HTTP", "HTTPS" };
					ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
							android.R.layout.simple_list_item_1, items);
					listView.setAdapter(adapter);
					dialog.setCustomView(listView);
					dialog.setTitle(R.string.settings_protocol);
					dialog.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog,
					    		int whichButton) {
					    }
					});
					final AlertDialog alertDialog = dialog.create();
					listView.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, final View view,
												int position, long id) {
							if (position == 0) {
								mAddress.setProtocol("HTTP");
							}
							else {
								mAddress.setProtocol("HTTPS");
							}
							mDatabase.updateAddress(mAddress);
							mAdapter.notifyDataSetChanged();
							mDatabase.setPreference("need_update", "1");
							alertDialog.dismiss();
						}
					});
					alertDialog.show();
				}
				else {
					// All remaining slots (0, 1, 2, 4, 5, 8, 10, 11) are edited through one text
					// dialog; exactly one of the blocks below fills it, each with the current
					// value already filled in.
					DialogBuilder dialog = new DialogBuilder(getActivity());
					if (position == 0) {
						final EditText inputText = new EditText(getActivity());
						inputText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						inputText.setText(mAddress.getDescription());
						dialog.setCustomView(inputText);
						dialog.setTitle(R.string.settings_description);
						dialog.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int whichButton) {
								String value = inputText.getText().toString();
								mAddress.setDescription(value);
								mDatabase.updateAddress(mAddress);
								mAdapter.notifyDataSetChanged();
					    		mDatabase.setPreference("need_update", "1");
						    }
						});
					}
					if (position == 1) {
						final EditText inputText = new EditText(getActivity());
						inputText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						inputText.setText(mAddress.getHost());
						dialog.setCustomView(inputText);
						dialog.setTitle(R.string.settings_hostname);
						dialog.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int whichButton) {
								String value = inputText.getText().toString();
								mAddress.setHost(value);
								mDatabase.updateAddress(mAddress);
								mAdapter.notifyDataSetChanged();
					    		mDatabase.setPreference("need_update", "1");
						    }
						});
					}
					if (position == 2) {
						final EditText inputText = new EditText(getActivity());
						inputText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						inputText.setText(mAddress.getDynDNS());
						dialog.setCustomView(inputText);
						dialog.setTitle(R.string.settings_dyndns);
						dialog.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int whichButton) {
								String value = inputText.getText().toString();
								mAddress.setDynDNS(value);
								mDatabase.updateAddress(mAddress);
								mAdapter.notifyDataSetChanged();
					    		mDatabase.setPreference("need_update", "1");
						    }
						});
					}
					if (position == 4) {
						final EditText inputText = new EditText(getActivity());
						inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
						// Ports are shown as decimal text and edited with a numeric keyboard.
						final String httpPort = Integer.toString(mAddress.getHttpPort());
						inputText.setText(httpPort);
						dialog.setCustomView(inputText);
						dialog.setTitle(R.string.settings_http_port);
						dialog.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int whichButton) {
								String value = inputText.getText().toString();
								// The setter sits inside the try, so an empty or out-of-range
								// entry leaves the address untouched and returns before anything
								// is saved or flagged.
								try {
									mAddress.setHttpPort(Integer.parseInt(value));
								} catch (NumberFormatException e) {
									return;
								}
							    mDatabase.updateAddress(mAddress);
								mAdapter.notifyDataSetChanged();
							    mDatabase.setPreference("need_update", "1");
						    }
						});
					}
					if (position == 5) {
						final EditText inputText = new EditText(getActivity());
						inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
						final String streamingPort = Integer.toString(mAddress.getStreamingPort());
						inputText.setText(streamingPort);
						dialog.setCustomView(inputText);
						dialog.setTitle(R.string.settings_streaming_port);
						dialog.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int whichButton) {
								String value = inputText.getText().toString();
								try {
									mAddress.setStreamingPort(Integer.parseInt(value));
								} catch (NumberFormatException e) {
									return;
								}
								mDatabase.updateAddress(mAddress);
								mAdapter.notifyDataSetChanged();
						    	mDatabase.setPreference("need_update", "1");
						    }
						});
					}
					// Only reachable when the transcoder is enabled with type 1, since otherwise
					// the remapping skips slot 8.
					if (position == 8) {
						final EditText inputText = new EditText(getActivity());
						inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
						final String transcoderPort = Integer.toString(mAddress.getTranscoderPort());
						inputText.setText(transcoderPort);
						dialog.setCustomView(inputText);
						dialog.setTitle(R.string.settings_transcoder_port);
						dialog.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int whichButton) {
								String value = inputText.getText().toString();
								try {
									mAddress.setTranscoderPort(Integer.parseInt(value));
								} catch (NumberFormatException e) {
									return;
								}
							    mDatabase.updateAddress(mAddress);
								mAdapter.notifyDataSetChanged();
							    mDatabase.setPreference("need_update", "1");
						    }
						});
					}
					if (position == 10) {
						final EditText inputText = new EditText(getActivity());
						inputText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						inputText.setText(mAddress.getUsername());
						dialog.setCustomView(inputText);
						dialog.setTitle(R.string.settings_username);
						dialog.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int whichButton) {
								String value = inputText.getText().toString();
								mAddress.setUsername(value);
								mDatabase.updateAddress(mAddress);
								mAdapter.notifyDataSetChanged();
					    		mDatabase.setPreference("need_update", "1");
						    }
						});
					}
					if (position == 11) {
						final EditText inputText = new EditText(getActivity());
						// Masks typed characters, but the dialog is filled with the stored
						// password.
						inputText.setInputType(InputType.TYPE_CLASS_TEXT |
								InputType.TYPE_TEXT_VARIATION_PASSWORD);
						inputText.setText(mAddress.getPassword());
						dialog.setCustomView(inputText);
						dialog.setTitle(R.string.settings_password);
						dialog.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int whichButton) {
								String value = inputText.getText().toString();
								mAddress.setPassword(value);
								mDatabase.updateAddress(mAddress);
								mAdapter.notifyDataSetChanged();
					    		mDatabase.setPreference("need_update", "1");
						    }
						});		
					}
					// Cancel only closes the dialog; nothing typed is kept.
					dialog.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog,
					    		int whichButton) {
					    }
					});
					dialog.show();
				}
			}
		});

		return mView;
	}

	/**
	 * Selects which address the list edits, then redraws. It depends on mAdapter and mDatabase, so
	 * it must follow onCreateView.
	 */
	public void setAddressId(int addressId) {
		mAddressId = addressId;
		mAdapter.setAddressId(mAddressId);
		// Loads the fragment's editable copy; the adapter loads its own copy each time it counts
		// or draws rows.
		mAddress = mDatabase.getAddress(mAddressId);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Row source for the settings list. It holds no strings of its own: the row count and each
	 * row's content come from the address stored in the database.
	 */
	public class SettingsAdapter extends ArrayAdapter<String> {
		private Context mContext = null;
		private Database mDatabase = null;
		/**
		 * Reloaded on every getCount and getView call, so rows always show the last saved state.
		 */
		private int mAddressId = -1;
		private Address mAddress = null;

		public SettingsAdapter(Context context, Database database) {
			// The array is left empty; the overridden getCount decides how many rows exist.
			super(context, R.layout.settings_row_simple);
			mContext = context;
			mDatabase = database;
		}

		/**
		 * Builds one row by mapping the visible index to its logical slot, then filling a checkbox
		 * row or a title-and-value row. Each call inflates a new view.
		 */
		@Override
	    public View getView(int position_, View convertView, ViewGroup parent) {
			View view;
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Rows are only requested when getCount found an address, because getCount returns 0
			// when none exists.
			mAddress = mDatabase.getAddress(mAddressId);
			int position = position_;
			// Must stay identical to the mapping in the click handler, or clicks would edit a
			// different setting than the one shown.
			if (!mAddress.getTranscoderEnabled() && position >= 7) {
				position += 1; // TranscoderType
			}
			if ((!mAddress.getTranscoderEnabled()
					|| mAddress.getTranscoderType()!=1)
					&& position >= 8) {
				position += 1; // TranscoderPort
			}
			if (!mAddress.getAuthenticationEnabled() && position >= 10) {
				position += 2; // Username, Password
			}
			// Slots 6, 9 and 12 are the three on/off settings and use the checkbox layout.
			if (position == 6 || position == 9 || position == 12) {
				view = inflater.inflate(R.layout.settings_row_checkbox, parent, false);
				TextView titleView = view.findViewById(R.id.title);
				CheckBox checkboxView = view.findViewById(R.id.checkbox);
				if (position == 6) {
					titleView.setText(R.string.settings_transcoder_enabled);
					if (mAddress != null)
						checkboxView.setChecked(mAddress.getTranscoderEnabled());
				}
				else if (position == 9) {
					titleView.setText(R.string.settings_authentication_enabled);
					if (mAddress != null)
						checkboxView.setChecked(mAddress.getAuthenticationEnabled());
				}
				else if (position == 12) {
					titleView.setText(R.string.settings_zap_before_stream);
					if (mAddress != null)
						checkboxView.setChecked(mAddress.getZapBeforeStream());
				}
			}
			else {
				view = inflater.inflate(R.layout.settings_row_simple, parent, false);
				TextView titleView = view.findViewById(R.id.title);
				TextView shortcutView = view.findViewById(R.id.shortcut);
				if (mAddress != null) {
					if (position == 0) {
						titleView.setText(R.string.settings_description);
						shortcutView.setText(mAddress.getDescription());
					}
					if (position == 1) {
						titleView.setText(R.string.settings_hostname);
						shortcutView.setText(mAddress.getHost());
					}
					if (position == 2) {
						titleView.setText(R.string.settings_dyndns);
						shortcutView.setText(mAddress.getDynDNS());
					}
					if (position == 3) {
						titleView.setText(R.string.settings_protocol);
						shortcutView.setText(mAddress.getProtocol());
					}
					if (position == 4) {
						titleView.setText(R.string.settings_http_port);
						final String httpPort = Integer.toString(mAddress.getHttpPort());
						shortcutView.setText(httpPort);
					}
					if (position == 5) {
						titleView.setText(R.string.settings_streaming_port);
						final String streamingPort = Integer.toString(mAddress.getStreamingPort());
						shortcutView.setText(streamingPort);
					}
					if (position == 7) {
						titleView.setText(R.string.settings_transcoder_type);
						// Types other than 1 or 2 leave the value text as inflated.
						if (mAddress.getTranscoderType() == 1) {
							shortcutView.setText(getString(R.string.settings_transcoder_type_streamproxy));
						}
						else if (mAddress.getTranscoderType() == 2){
							shortcutView.setText(getString(R.string.settings_transcoder_type_embedded));
						}
					}
					if (position == 8) {
						titleView.setText(R.string.settings_transcoder_port);
						final String transcoderPort = Integer.toString(mAddress.getTranscoderPort());
						shortcutView.setText(transcoderPort);
					}
					if (position == 10) {
						titleView.setText(R.string.settings_username);
						shortcutView.setText(mAddress.getUsername());
					}
					if (position == 11) {
						titleView.setText(R.string.settings_password);
						// Shows six asterisks for any non-empty password and an empty value
						// otherwise, so its length is never revealed.
						if (mAddress.getPassword() != null && mAddress.getPassword().length() > 0) {
							shortcutView.setText("******");
						}
						else {
							shortcutView.setText("");
						}
					}
					if (position == 13) {
						titleView.setText(R.string.settings_icons_path);
						// Turns the stored picon path back into the display name chosen in the
						// dialog.
						shortcutView.setText(Picons.getNameFromPath(mContext, mAddress.getPiconPath()));
					}
					if (position == 14) {
						titleView.setText(R.string.settings_wifi_ssid);
						shortcutView.setText(mAddress.getWifiSSID());
					}
				}
			}

			return view;
	    }
		
		/**
		 * Counts the visible rows from the saved flags and refreshes the adapter's address copy as
		 * it does so.
		 */
		@Override
		public int getCount() {
			mAddress = mDatabase.getAddress(mAddressId);
			if (mAddress == null)
				return 0;
			else {
				// Eleven rows are always shown: slots 0 to 6, 9, and 12 to 14.
				int count = 11;
				if (mAddress.getTranscoderEnabled()) {
					count++; // TranscoderType
				}
				// The port row needs the transcoder enabled and type 1. For example, transcoder on
				// with type 1 and authentication on gives 11 + 1 + 1 + 2 = 15, every slot.
				if ((mAddress.getTranscoderEnabled()
						&& mAddress.getTranscoderType() == 1)) {
					count++; // TranscoderPort
				}
				if (mAddress.getAuthenticationEnabled()) {
					count+=2; // Username, Password
				}
				return count;
			}
		}
		
		/**
		 * Stores the id only; the caller triggers the redraw.
		 */
		public void setAddressId(int addressId) {
			mAddressId = addressId;
		}
	}

	/**
	 * Converts density-independent pixels to whole pixels for the current screen.
	 */
	private int dp2px(int dp, Context context){
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 34 dp at density 1.5 gives
		// 51.0 + 0.5 = 51.5, which becomes 51.
		return (int) (dp * scale + 0.5f);
	}
	
}
