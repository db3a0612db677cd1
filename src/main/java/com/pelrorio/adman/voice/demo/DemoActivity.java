/*
 * Drives a demo screen for a voice ad module held by DemoService. The activity binds to the
 * service in onStart, takes its IAdman, attaches a DefaultAdmanView and listens for ad and voice
 * events, and onStop tears all of that down again. Start and cancel reach the service only as
 * intents, and the two frames are swapped through setRunning. Ad events add and remove a loading
 * fragment, and voice events drive the status view and, in non-public builds, a list of expected
 * responses and a response toast. Non-public builds also get spinners that switch the service
 * config, the voice source and the language.
 */
package com.pelrorio.adman.voice.demo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.view.DefaultAdmanView;
import com.pelrorio.adman.view.IAdmanView;
import com.pelrorio.adman.voice.AdmanVoice;
import com.pelrorio.adman.voice.VoiceEvent;
import com.pelrorio.adman.voice.VoiceResponse;
import com.pelrorio.adman.voice.demo.fragment.LoadingFragment;
import com.pelrorio.adman.voice.demo.fragment.PermissionFragment;
import com.pelrorio.adman.voice.demo.view.ResponseToast;
import com.pelrorio.adman.voice.demo.view.ResponsesAdapter;
import com.pelrorio.adman.voice.demo.view.StatusView;
import com.pelrorio.adman.voice.demo.widget.LabelArrayAdapter;
import com.pelrorio.core.net.ICallback;
import com.pelrorio.update.Updater;
import com.pelrorio.update.Version;

import java.util.ArrayList;
import java.util.List;

public class DemoActivity extends Activity implements AdmanEvent.Listener, VoiceEvent.Listener, View.OnClickListener, DemoService.Listener {

	private static final String TAG = "VoiceTest";
	private IAdmanView admanView;
	private IAdman adman;
	private DemoService service;
	private StatusView status;
	private LoadingFragment loadingFragment;
	/**
	 * loading mirrors whether the loading fragment is added, running mirrors the last known
	 * service state, and responded is cleared on PREPARE and set by a RESPONSE that is not a
	 * repeat.
	 */
	private boolean
			bound,
			loading,
			running,
			responded;
	private ServiceConnection connection = new ServiceConnection() {
		// Attaches the view and both event listeners to the service's IAdman, then brings the
		// frames and, in non-public builds, the spinners in line with the state the service
		// already holds.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((DemoService.LocalBinder) binder).getService();
			adman = service.getAdman();
			adman.bindModule(admanView);
			adman.getDispatcher().addListener(AdmanEvent.TYPE, DemoActivity.this);
			adman.getDispatcher().addListener(VoiceEvent.TYPE, DemoActivity.this);
			service.setListener(DemoActivity.this);

			setRunning(service.getState() == DemoState.RUNNING);

			AdmanVoice voice = adman.getModule("voice");
			// Source positions match enum ordinals because the source adapter is built from
			// Source.values(). The language adapter may hold only the source's languages, so the
			// language is looked up in it.
			if(sourceSpinner != null)
				sourceSpinner.setSelection(voice.getSource().ordinal());
			if(languageSpinner != null)
				languageSpinner.setSelection(((LabelArrayAdapter<AdmanVoice.Language>) languageSpinner.getAdapter()).getPosition(voice.getLanguage()));

			// Also set by onStart; onStop calls unbindService only while this is true.
			bound = true;
		}

		// Drops the service and ad references and clears bound through the same path onStop uses.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			unbind();
		}
	};

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		// Only the non-public layout runs initDev, so the dev-only fields (spinners, toast, list,
		// container) stay null in public builds; this is why later code checks them for null.
		if(Utils.isPublic()) {
			setContentView(R.layout.activity_demo_publish);
		} else {
			setContentView(R.layout.activity_demo);
			initDev();
		}

		// From M onward RECORD_AUDIO is a runtime permission, so a PermissionFragment is added
		// over the content when it is not yet granted.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			checkPermission();

		loadingFragment = new LoadingFragment();

		findViewById(R.id.start).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		status = findViewById(R.id.status);
		// The view is created here but is bound to the ad module only once the service connects.
		admanView = new DefaultAdmanView(this);
	}

	/**
	 * Maps a region code to a service config. Codes come from Config.Requests names in the dev
	 * spinner, or "EU" and "US" from the radio buttons. Unknown codes and calls made before the
	 * service connects do nothing. Note that "US" selects Config.DEMO and "GB" selects
	 * Config.GLOBAL.
	 */
	public void changeConfig(String region) {
		if(service == null) return;

		switch (region) {
			case "EU":
				service.setConfig(Config.EUROPE);
				break;
			case "US":
				service.setConfig(Config.DEMO);
				break;
			case "GB":
				service.setConfig(Config.GLOBAL);
				break;
			case "DEV":
				service.setConfig(Config.DEVELOP);
				break;
			case "TEST":
				service.setConfig(Config.TEST);
				break;
			case "TEST2":
				service.setConfig(Config.TEST2);
				break;
		}
	}

	/**
	 * Takes a View so it can act as the radio buttons' click handler. Only EU and US are read, and
	 * when neither is checked the config is left unchanged.
	 */
	public void onRegionsChange(View v) {
		RadioButton eu = findViewById(R.id.regionEU);
		RadioButton us = findViewById(R.id.regionUS);

		if(eu.isChecked()) {
			changeConfig("EU");
		} else if(us.isChecked()) {
			changeConfig("US");
		}
	}

	private Spinner regionsSpinner;
	private Spinner sourceSpinner;
	private Spinner languageSpinner;
	private ResponseToast responseToast;
	private ListView responsesList;
	private View responsesContainer;

	/**
	 * Runs only after the non-public layout is set, so every lookup here resolves in that layout.
	 */
	private void initDev() {
		responseToast = findViewById(R.id.response_toast);
		responsesList = findViewById(R.id.responses);
		responsesContainer = findViewById(R.id.responsesContainer);

		((ListView) findViewById(R.id.responses)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping an expected response dispatches it as a RESPONSE event with a null
				// transcript, so onVoiceEvent handles it like any other response.
				VoiceResponse response = (VoiceResponse) parent.getAdapter().getItem(position);
				adman.getDispatcher().dispatch(new VoiceEvent(VoiceEvent.Type.RESPONSE, null, response));
			}
		});

		LabelArrayAdapter.ItemLabel<Config.Requests> requestsLabel = new LabelArrayAdapter.ItemLabel<Config.Requests>() {
			@Override
			public String getLabel(Config.Requests item) {
				// The label is read from a string resource named "requests." followed by the
				// item's code.
				int id = getResources().getIdentifier("requests." + item.code, "string", getPackageName());
				return getString(id);
			}
		};
		LabelArrayAdapter.ItemLabel<AdmanVoice.Language> languageLabel = new LabelArrayAdapter.ItemLabel<AdmanVoice.Language>() {
			@Override
			public String getLabel(AdmanVoice.Language item) {
				// Resource names cannot hold hyphens, so "-" becomes "_": a code "xx-YY" looks up
				// the string "language.xx_YY".
				int id = getResources().getIdentifier("language." + item.code.replace("-", "_"), "string", getPackageName());
				return getString(id);
			}
		};
		LabelArrayAdapter.ItemLabel<AdmanVoice.Source> sourceLabel = new LabelArrayAdapter.ItemLabel<AdmanVoice.Source>() {
			@Override
			public String getLabel(AdmanVoice.Source item) {
				String label = item.name();
				// Capitalises the enum name, so ABC gives "Abc".
				return label.substring(0,1).toUpperCase() + label.substring(1).toLowerCase();
			}
		};

		regionsSpinner = findViewById(R.id.regions);
		regionsSpinner.setAdapter(new LabelArrayAdapter<>(this, Config.Requests.values(), requestsLabel));
		regionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Config.Requests region = (Config.Requests) parent.getItemAtPosition(position);
				// changeConfig checks for the service itself; this check also skips selections
				// that fire before the ad object is connected.
				if(adman != null)
					changeConfig(region.name());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		sourceSpinner = findViewById(R.id.source);
		sourceSpinner.setAdapter(new LabelArrayAdapter<>(this, AdmanVoice.Source.values(), sourceLabel));
		sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				AdmanVoice.Source source = (AdmanVoice.Source) parent.getItemAtPosition(position);
				// Each source carries its own language list, so picking a source replaces the
				// language adapter with that list.
				languageSpinner.setAdapter(new LabelArrayAdapter<>(DemoActivity.this, source.languages, languageLabel));

				if(adman != null) {
					AdmanVoice voice = adman.getModule("voice");
					voice.setSource(source);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		languageSpinner = findViewById(R.id.language);
		// Starts with every language; the list is narrowed once a source is selected.
		languageSpinner.setAdapter(new LabelArrayAdapter<>(this, AdmanVoice.Language.values(), languageLabel));
		languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				AdmanVoice.Language language = (AdmanVoice.Language) parent.getItemAtPosition(position);
				if(adman != null) {
					AdmanVoice voice = adman.getModule("voice");
					voice.setLanguage(language);
				}

				// The flag comes from the part of the code after the hyphen, lowercased: "xx-YY"
				// gives the drawable "flag_yy".
				int flagId = getResources().getIdentifier("flag_" + language.code.split("-")[1].toLowerCase(), "drawable", getPackageName());
				((ImageView) findViewById(R.id.languageFlag)).setImageResource(flagId);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}
	/**
	 * The flag is stored at once, and the frame swap goes through runOnUiThread, which runs
	 * immediately on the UI thread and is posted otherwise. frame2 shows while running and frame1
	 * otherwise.
	 */
	private void setRunning(boolean running) {
		this.running = running;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(DemoActivity.this.running) {
					findViewById(R.id.frame1).setVisibility(View.GONE);
					findViewById(R.id.frame2).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.frame1).setVisibility(View.VISIBLE);
					findViewById(R.id.frame2).setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * start and cancel only send an action intent to DemoService; the frames change only through
	 * setRunning, from the connection or from onDemoStateChange.
	 */
	private void start() {
		Intent i = new Intent();
		i.setAction("start");
		i.setClass(getApplicationContext(), DemoService.class);

		startService(i);
	}

	private void cancel() {
		Intent i = new Intent();
		i.setAction("stop");
		i.setClass(getApplicationContext(), DemoService.class);

		startService(i);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// bindService reports whether the bind was requested, so bound can be true before
		// onServiceConnected runs.
		bound = bindService(new Intent(getApplicationContext(), DemoService.class), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Detaching here stops events from reaching a stopped activity; the view is closed before
		// it is unbound from the module.
		if(adman != null) {
			admanView.close();
			adman.unbindModule(admanView);
			adman.getDispatcher().removeListener(AdmanEvent.TYPE, this);
			adman.getDispatcher().removeListener(VoiceEvent.TYPE, this);
			adman = null;
		}
		// bound is true from bindService, even before the connection arrives, until unbind().
		if(bound) {
			unbindService(connection);
			unbind();
		}
	}

	/**
	 * Shared by onStop and onServiceDisconnected. Each step checks for null, so a second call does
	 * nothing beyond clearing bound.
	 */
	private void unbind() {
		bound = false;
		if(service != null) {
			service.setListener(null);
			service = null;
		}
		if(adman != null) {
			adman.unbindModule(admanView);
			adman.getDispatcher().removeListener(AdmanEvent.TYPE, this);
			adman.getDispatcher().removeListener(VoiceEvent.TYPE, this);
			adman = null;
		}
	}

	private void setLoading(boolean loading) {
		// The guard keeps the fragment from being added twice or removed when absent.
		// commitAllowingStateLoss lets the change go through even after the activity's state has
		// been saved.
		if(this.loading == loading) return;

		this.loading = loading;
		if(this.loading)
			getFragmentManager().beginTransaction().add(android.R.id.content, loadingFragment).commitAllowingStateLoss();
		else
			getFragmentManager().beginTransaction().remove(loadingFragment).commitAllowingStateLoss();
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void checkPermission() {
		if(checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			PermissionFragment permissionFragment = new PermissionFragment();
			getFragmentManager().beginTransaction().add(android.R.id.content, permissionFragment).commit();
		}
	}

	@Override
	public void onAdmanEvent(AdmanEvent event) {
		Log.d(TAG, "onAdmanEvent: " + event.getType().name());
		// PREPARE shows loading and resets responded. STARTED hides the response toast and falls
		// through to NONE and FAILED, all three of which remove the loading fragment.
		switch (event.getType()) {
			case PREPARE:
				responded = false;
				setLoading(true);
				break;
			case STARTED:
				if(responseToast != null) responseToast.hide();
			case NONE:
			case FAILED:
				setLoading(false);
				break;
		}
	}

	@Override
	public void onVoiceEvent(VoiceEvent event) {
		switch (event.getType()) {
			case START:
				status.setStatus(StatusView.Status.BUSY);
				if(responseToast != null) responseToast.hide();
				final AdmanVoice voice = adman.getModule("voice");
				// Responses whose action is "unknown" are left out; the list is built here and
				// handed to the adapter on the UI thread.
				final List<VoiceResponse> filtered = new ArrayList<>();

				for(VoiceResponse vr : voice.getResponses()) {
					if(vr.action.equals("unknown")) continue;
					filtered.add(vr);
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(responsesList != null)
							responsesList.setAdapter(new ResponsesAdapter(DemoActivity.this, filtered));
						if(responsesContainer != null)
							responsesContainer.setVisibility(View.VISIBLE);
					}
				});

				break;
			case RESPONSE:
				// Repeat responses do not count as an answer.
				if (!event.getResponse().isRepeat()) responded = true;
				// The toast shows the response's action together with the event's transcript, and
				// only in non-public builds.
				if(!Utils.isPublic() && responseToast != null)
					responseToast.show(event.getResponse().action, event.getTranscript());
				break;
			case UPDATE:
				// UPDATE, FAIL and STOP set the status view to OK, ERROR and NONE. FAIL and STOP
				// also hide the responses container on the UI thread.
				status.setStatus(StatusView.Status.OK);
				if(!responded)
					event.getTranscript().length();
				break;
			case FAIL:
				status.setStatus(StatusView.Status.ERROR);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(responsesContainer != null)
							findViewById(R.id.responsesContainer).setVisibility(View.GONE);
					}
				});

				break;
			case STOP:
				status.setStatus(StatusView.Status.NONE);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(responsesContainer != null)
							findViewById(R.id.responsesContainer).setVisibility(View.GONE);
					}
				});


				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	private void update() {
		String app = "adman-android-voice-demo";
		// Public builds check a separate artifact whose name ends in "-public".
		if(Utils.isPublic()) app = app + "-public";

		final Updater updater = new Updater("https://updates.example/nexus/repository/maven-public", "com.pelrorio", app);
		updater.getLastVersion(new ICallback<String>() {
			@Override
			public void onSuccess(String version) {
				Version lastVersion = new Version(version);
				Version actualVersion = new Version(BuildConfig.VERSION_NAME);

				// Only a strictly newer published version leads to fetching the apk URL and
				// opening it with ACTION_VIEW. An equal or older version just shows the current
				// version.
				if(lastVersion.compareTo(actualVersion) > 0) {
					Toast.makeText(DemoActivity.this, "New version: " + lastVersion + "\nCurrent version: " + actualVersion, Toast.LENGTH_LONG).show();
					updater.getFileUrl(version, "apk", new ICallback<String>() {
						@Override
						public void onSuccess(String url) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						}

						@Override
						public void onFail(Throwable throwable) {
							Toast.makeText(DemoActivity.this, throwable.toString(), Toast.LENGTH_LONG).show();
						}
					});
				} else {
					Toast.makeText(DemoActivity.this, "Actual version: " + actualVersion, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFail(Throwable throwable) {
				Toast.makeText(DemoActivity.this, throwable.toString(), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The menu's cancel entry and the cancel button both send the stop intent.
			case R.id.cancel:
				cancel();
				return true;
			case R.id.update:
				update();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.start:
				start();
				break;
			case R.id.cancel:
				cancel();
				break;
			// Play and pause go straight to the ad object rather than through the service.
			case R.id.play:
				adman.play();
				break;
			case R.id.pause:
				adman.pause();
				break;
		}
	}

	@Override
	public void onDemoStateChange(DemoState status) {
		// Only RUNNING shows frame2; any other state shows frame1.
		setRunning(status == DemoState.RUNNING);
	}
}
