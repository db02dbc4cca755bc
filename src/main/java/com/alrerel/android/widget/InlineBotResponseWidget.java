/*
 * Shows inline bot search results under a message composer. Input text is matched against the BOT
 * patterns, the matching bot's adapter is attached, and a loader keyed by the bot's ordinal
 * fetches results that onLoadFinished hands to that adapter. The widget sits between the bot
 * adapters and an outer MessageSendHandler: it forwards sends, bot picks and action picks outward,
 * then clears or hides its own results. An observer on the attached adapter hides the list when it
 * empties and shows it when it has items, and setVisibility in turn toggles the outer send button.
 * Set the handler before searching, since status updates, forwarding and the send button all go
 * through it.
 */
package com.alrerel.android.widget;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.persist.db.bots.Bot;
import com.alrerel.android.pubnub.json.ModelMessage;
import com.alrerel.android.ui.ApiResponseDialog;
import com.alrerel.android.ui.WebViewActivity;
import com.alrerel.android.ui.adapters.bots.AmazonBotAdapter;
import com.alrerel.android.ui.adapters.bots.BotAdapter;
import com.alrerel.android.ui.adapters.bots.CompanyBotActionAdapter;
import com.alrerel.android.ui.adapters.bots.GiphyBotAdapter;
import com.alrerel.android.ui.adapters.bots.GoogleImageBotAdapter;
import com.alrerel.android.ui.adapters.bots.ListOfBotsAdapter;
import com.alrerel.android.ui.adapters.bots.MemeBotAdapter;
import com.alrerel.android.ui.adapters.bots.WikiBotAdapter;
import com.alrerel.android.ui.adapters.bots.YelpBotAdapter;
import com.alrerel.android.ui.interfaces.MessageSendHandler;
import com.alrerel.android.ui.loaders.bots.AmazonBotDataLoader;
import com.alrerel.android.ui.loaders.bots.BotDataLoader;
import com.alrerel.android.ui.loaders.bots.CompanyBotActionLoader;
import com.alrerel.android.ui.loaders.bots.GiphyBotDataLoader;
import com.alrerel.android.ui.loaders.bots.GoogleImageBotDataLoader;
import com.alrerel.android.ui.loaders.bots.ListOfBotsLoader;
import com.alrerel.android.ui.loaders.bots.MemeBotDataLoader;
import com.alrerel.android.ui.loaders.bots.WikiBotDataLoader;
import com.alrerel.android.ui.loaders.bots.YelpBotDataLoader;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class InlineBotResponseWidget extends RecyclerView implements LoaderManager.LoaderCallbacks<List>, MessageSendHandler {
	/**
	 * Height cap in dp, applied in onMeasure.
	 */
	public static final int MAX_HEIGHT = 150;
	private static final int LAYOUT_VERTICAL = 0;
	private static final int LAYOUT_HORIZONTAL = 1;
	/**
	 * Bot matched by the latest parse; LIST_OF_BOTS here suppresses the empty-results toast.
	 */
	private BOT currentBot;
	/**
	 * Company bot whose id is passed to the COMPANY_BOTS_ACTION loader.
	 */
	private Bot mBot;
	/**
	 * Pending debounced search, cancelled whenever new input is parsed.
	 */
	private TimerTask botTimerTask;
	private Timer mTimer;
	/**
	 * Query copied from the bot in performBotSearch and read later by the loader and by caption
	 * and filter updates.
	 */
	private String searchString;

	private LinearLayoutManager verticalLayoutManager;
	private LinearLayoutManager horizontalLayoutManager;

	/**
	 * Watches the attached adapter: zero items hides the widget, with a toast unless suppressed,
	 * and any items show it.
	 */
	private AdapterDataObserver emptyObserver;
	/**
	 * Set false just before this widget clears an adapter itself, so that clearing shows no "no
	 * results" toast; the observer sets it back to true after one empty change.
	 */
	private boolean shouldDisplayToast = true;
	private MessageSendHandler messageSendHandler;

	public InlineBotResponseWidget(Context context) {
		super(context);
		// The same observer is built in all three constructors, before init.
		emptyObserver = new AdapterDataObserver() {
			@Override
			public void onChanged() {
				Adapter<?> adapter = getAdapter();
				if (adapter.getItemCount() == 0) {
					if (shouldDisplayToast && currentBot != BOT.LIST_OF_BOTS) {
						Toast.makeText(getContext(), R.string.no_search_results,
								Toast.LENGTH_LONG).show();
					}
					shouldDisplayToast = true;
					setVisibility(View.GONE);
				} else {
					setVisibility(View.VISIBLE);
				}
			}
		};
		init(context);

	}

	public InlineBotResponseWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		emptyObserver = new AdapterDataObserver() {
			@Override
			public void onChanged() {
				Adapter<?> adapter = getAdapter();
				if (adapter.getItemCount() == 0) {
					if (shouldDisplayToast && currentBot != BOT.LIST_OF_BOTS) {
						Toast.makeText(getContext(), R.string.no_search_results,
								Toast.LENGTH_LONG).show();
					}
					shouldDisplayToast = true;
					setVisibility(View.GONE);
				} else {
					setVisibility(View.VISIBLE);
				}
			}
		};
		init(context);
	}

	public InlineBotResponseWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		emptyObserver = new AdapterDataObserver() {
			@Override
			public void onChanged() {
				Adapter<?> adapter = getAdapter();
				if (adapter.getItemCount() == 0) {
					if (shouldDisplayToast && currentBot != BOT.LIST_OF_BOTS) {
						Toast.makeText(getContext(), R.string.no_search_results,
								Toast.LENGTH_LONG).show();
					}
					shouldDisplayToast = true;
					setVisibility(View.GONE);
				} else {
					setVisibility(View.VISIBLE);
				}
			}
		};
		init(context);
	}

	/**
	 * Both managers are built once here and swapped in performBotSearch according to the bot's
	 * layoutType.
	 */
	private void init(Context context) {
		verticalLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
		horizontalLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
		verticalLayoutManager.setAutoMeasureEnabled(true);
	}

	/**
	 * Keeps the outer send button hidden only while results are visible and non-empty; any other
	 * case, including GONE or a null adapter, shows it again.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		Adapter adapter = getAdapter();
		if (visibility == View.VISIBLE && adapter != null && adapter.getItemCount() > 0) {
			hideSendButton(true);
		} else {
			hideSendButton(false);
		}
	}

	@Override
	public void hideSendButton(boolean hide) {
		if (messageSendHandler != null) {
			messageSendHandler.hideSendButton(hide);
		}
	}

	/**
	 * Height is always measured AT_MOST 150 dp, so a long list scrolls inside the cap instead of
	 * growing; the width spec passes through unchanged.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dpToPx(getResources(), MAX_HEIGHT), MeasureSpec.AT_MOST));
	}

	/**
	 * For example, 150 dp at density 2.0 gives 300 px; the cast drops any fraction.
	 */
	private int dpToPx(Resources res, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
	}

	/**
	 * The loader id is the bot's ordinal, as passed to restartLoader in performBotSearch, so id 2
	 * builds a GIPHY loader. The loader class needs a public constructor taking only a Context;
	 * any failure in reflection or setup is printed and null is returned.
	 */
	@Override
	public Loader<List> onCreateLoader(int id, Bundle args) {
		BOT bot = BOT.values()[id];
		BotDataLoader loader = null;
		try {
			Constructor<? extends BotDataLoader> constructor = bot.botDataLoaderClass.getConstructor(Context.class);
			loader = constructor.newInstance(getContext());
			loader.search(searchString);
			loader.setBot(bot);
			// Only the company action loader takes a bot id; with no company bot set, it loads
			// without one.
			if (bot == BOT.COMPANY_BOTS_ACTION && mBot != null) {
				CompanyBotActionLoader companyBotActionLoader = (CompanyBotActionLoader) loader;
				companyBotActionLoader.setBotId(mBot.getId());
			}
		} catch (Exception e) {
			e.printStackTrace();
			loader = null;
		}
		return loader;
	}

	/**
	 * Results are applied only if the attached adapter belongs to the same bot as the loader, so a
	 * late result from a bot the user has moved away from is dropped. The meme caption and the bot
	 * list filter are applied again on top of the new data. Status 1 is reported whether or not
	 * the data was applied.
	 */
	@Override
	public void onLoadFinished(Loader<List> loader, List data) {
		if (getAdapter() != null) {
			if (getAdapter() instanceof BotAdapter) {
				if (loader instanceof BotDataLoader) {
					BotDataLoader<List> botDataLoader = (BotDataLoader<List>) loader;
					BotAdapter botAdapter = (BotAdapter) getAdapter();
					if (botAdapter.getBot() == botDataLoader.getBot()) {
						botAdapter.setData(data);
					}
					if (botAdapter instanceof MemeBotAdapter) {
						MemeBotAdapter adapter = (MemeBotAdapter) botAdapter;
						adapter.setCaption(searchString, null);
					}
					if (botAdapter instanceof ListOfBotsAdapter) {
						ListOfBotsAdapter listOfBotsAdapter = (ListOfBotsAdapter) botAdapter;
						listOfBotsAdapter.setFilter(searchString);
					}
				}
			}
		}
		if (messageSendHandler != null) {
			messageSendHandler.onStatusUpdate(1);
		}
	}

	@Override
	public void onLoaderReset(Loader<List> loader) {
	}

	/**
	 * Each constant bundles a trigger pattern, adapter and loader classes, a layout orientation,
	 * and flags for empty queries and one-time loading. getBotLoader tries patterns in declaration
	 * order, so LIST_OF_BOTS, which matches any text starting with @, only wins when no named bot
	 * before it matches. Ordinals also serve as loader ids.
	 */
	public enum BOT {
		WIKI("Wikipedia Search @wiki", "@wiki ", LAYOUT_VERTICAL, WikiBotAdapter.class, WikiBotDataLoader.class, Pattern.compile("^@[Ww]iki (.*)$"), R.drawable.wikipedia, false, false),
		GOOGLE_IMAGE_SEARCH("Google Image Search @image", "@image ", LAYOUT_HORIZONTAL, GoogleImageBotAdapter.class, GoogleImageBotDataLoader.class, Pattern.compile("^@[Ii](?:mg|mage) (.*)$"), R.drawable.google, false, false),
		GIPHY("Giphy GIF search @gif", "@gif ", LAYOUT_HORIZONTAL, GiphyBotAdapter.class, GiphyBotDataLoader.class, Pattern.compile("^@[Gg]if ?(.*)$"), R.drawable.gify, false, false),
		AMAZON("Amazon search @amazon", "@amazon ", LAYOUT_VERTICAL, AmazonBotAdapter.class, AmazonBotDataLoader.class, Pattern.compile("^@[Aa]mazon ?(.*)$"), R.drawable.amazon, false, false),
		YELP("Yelp search @yelp", "@yelp ", LAYOUT_VERTICAL, YelpBotAdapter.class, YelpBotDataLoader.class, Pattern.compile("^@[Yy]elp ?(.*)$"), R.drawable.yelp, false, false),
		MEME("MEME Search @meme", "@meme ", LAYOUT_HORIZONTAL, MemeBotAdapter.class, MemeBotDataLoader.class, Pattern.compile("^@[Mm]eme ?(.*)$"), R.drawable.meme, true, true),
		/**
		 * The last two constants have null title and replacement text and icon -1.
		 */
		LIST_OF_BOTS(null, null, LAYOUT_VERTICAL, ListOfBotsAdapter.class, ListOfBotsLoader.class, Pattern.compile("^@(.*)$"), -1, true, true),
		COMPANY_BOTS_ACTION(null, null, LAYOUT_VERTICAL, CompanyBotActionAdapter.class, CompanyBotActionLoader.class, Pattern.compile("^/(.*)$"), -1, true, true);

		public String title;
		public String replace_text;
		public int icon_drawable;
		private int layoutType;
		private Class<? extends BotAdapter> adapterClass;
		private final Class<? extends BotDataLoader> botDataLoaderClass;
		/**
		 * Query from the last successful match, held on the shared enum constant, so it is the
		 * same for every widget instance.
		 */
		private String searchText;
		private Pattern pattern;
		/**
		 * When false, a match whose query trims to empty yields no bot.
		 */
		private boolean canProcessEmptySearch;
		/**
		 * When true, the adapter keeps its data between searches, and a repeat search only
		 * refilters or recaptions it instead of restarting the loader.
		 */
		public boolean loadOnlyOnce;
		/**
		 * One adapter per constant, created lazily and reused by every search with this bot.
		 */
		private BotAdapter adapter;

		BOT(String title, String replace_text, int layoutType, Class<? extends BotAdapter> adapterClass, Class<? extends BotDataLoader> botDataLoaderClass, Pattern pattern, int icon_drawable, boolean canProcessEmptySearch, boolean loadOnlyOnce) {
			this.title = title;
			this.replace_text = replace_text;
			this.layoutType = layoutType;
			this.adapterClass = adapterClass;
			this.botDataLoaderClass = botDataLoaderClass;
			this.pattern = pattern;
			this.icon_drawable = icon_drawable;
			this.canProcessEmptySearch = canProcessEmptySearch;
			this.loadOnlyOnce = loadOnlyOnce;
		}

		/**
		 * Creates the adapter on first use through its no-argument constructor and tags it with
		 * this bot; each call resets it before returning it.
		 */
		public BotAdapter getAdapter() {
			if (adapter == null) {
				try {
					adapter = adapterClass.newInstance();
					adapter.setBot(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			adapter.reset();
			return adapter;
		}

		public static BOT getBotLoader(String inputText) {
			for (BOT bot : values()) {
				Matcher matcher;
				if ((matcher = bot.pattern.matcher(inputText)).matches()) {
					try {
						bot.searchText = matcher.group(1);
					} catch (Exception e) {
						bot.searchText = null;
					}
					if (bot.searchText != null) {
						bot.searchText = bot.searchText.trim();
					}
					if (TextUtils.isEmpty(bot.searchText) && !bot.canProcessEmptySearch) {
						bot = null;
					}
					return bot;
				}
			}
			return null;
		}
	}

	/**
	 * Outer handler for forwarded sends and picks; while it is null, forwarding and status updates
	 * are skipped.
	 */
	public void setMessageSendHandler(MessageSendHandler messageSendHandler) {
		this.messageSendHandler = messageSendHandler;
	}

	/**
	 * Must be set before a COMPANY_BOTS_ACTION search for its loader to receive the bot id.
	 */
	public void setCompanyBot(Bot bot) {
		mBot = bot;
	}

	@Override
	public Activity getActivity() {
		if (messageSendHandler != null) {
			return messageSendHandler.getActivity();
		}
		return null;
	}

	/**
	 * Forwards first, then clears the adapter with the toast suppressed and hides; the observer
	 * stays registered.
	 */
	@Override
	public void sendMessageWithContentType(String message, String contentType, BOT bot) {
		if (messageSendHandler != null) {
			messageSendHandler.sendMessageWithContentType(message, contentType, bot);
		}
		if (getAdapter() != null) {
			if (getAdapter() instanceof BotAdapter) {
				BotAdapter botAdapter = (BotAdapter) getAdapter();
				shouldDisplayToast = false;
				botAdapter.setData(null);
				setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The observer is detached before clearing, and bots with loadOnlyOnce keep their data so the
	 * next search with them reuses it.
	 */
	@Override
	public void sendMessage(String caption, String filePath, BOT bot) {
		if (messageSendHandler != null) {
			messageSendHandler.sendMessage(caption, filePath, bot);
		}
		if (getAdapter() != null) {
			if (getAdapter() instanceof BotAdapter) {
				BotAdapter botAdapter = (BotAdapter) getAdapter();
				shouldDisplayToast = false;
				botAdapter.unregisterAdapterDataObserver(emptyObserver);
				if (!bot.loadOnlyOnce) {
					botAdapter.setData(null);
				}
				setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Unlike sendMessage, always clears the data, whatever the bot.
	 */
	@Override
	public <T extends ModelMessage.GenericAttachment> void sendLinkMessage(T link) {
		if (messageSendHandler != null) {
			messageSendHandler.sendLinkMessage(link);
		}
		if (getAdapter() != null) {
			if (getAdapter() instanceof BotAdapter) {
				BotAdapter botAdapter = (BotAdapter) getAdapter();
				shouldDisplayToast = false;
				botAdapter.unregisterAdapterDataObserver(emptyObserver);
				botAdapter.setData(null);
				setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onStatusUpdate(int status) {
	}

	/**
	 * Hides its own results before handing the pick outward.
	 */
	@Override
	public void onBotSelected(BOT bot) {
		if (getAdapter() != null) {
			if (getAdapter() instanceof BotAdapter) {
				BotAdapter botAdapter = (BotAdapter) getAdapter();
				shouldDisplayToast = false;
				botAdapter.unregisterAdapterDataObserver(emptyObserver);
				setVisibility(View.GONE);
			}
		}
		if (messageSendHandler != null) {
			messageSendHandler.onBotSelected(bot);
		}
	}

	/**
	 * Forwards first, then opens the action by link_type: an HTML-response dialog, an in-app deep
	 * link, an in-app web page given url, auth and title extras, or any other link as a data-only
	 * intent. Results are cleared and hidden afterwards in each case.
	 */
	@Override
	public void onBotActionSelected(Bot.BotAction botAction) {
		if (messageSendHandler != null) {
			messageSendHandler.onBotActionSelected(botAction);
		}
		Timber.d("onBotActionSelected: " + botAction);
		switch (botAction.link_type) {
			case "api_with_html_response":
				ApiResponseDialog.show(messageSendHandler.getActivity(), botAction.link, botAction.auth);
				break;
			case "deeplink":
				Uri deeplinkUri = Uri.parse(botAction.link.replaceAll("#", "%23"));
				Intent intent = new Intent(Intent.ACTION_VIEW, deeplinkUri);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Limiting the intent to this app's package means only its own activities can
				// handle the link; if none is found, that is logged, not thrown.
				intent.setPackage(getContext().getPackageName());
				try {
					getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.w("URLSpan", "Actvity was not found for intent, " + intent.toString());
				}
				break;
			case "web_page":
				Intent webIntent = new Intent(getContext(), WebViewActivity.class);
				webIntent.putExtra("url", botAction.link);
				webIntent.putExtra("auth", botAction.auth);
				webIntent.putExtra("title", botAction.name);
				getContext().startActivity(webIntent);
				break;
			default:
				// No action is set, so resolution rests on the data URI alone.
				Intent botActionIntent = new Intent();
				botActionIntent.setData(Uri.parse(botAction.link));
				try {
					getContext().startActivity(botActionIntent);
				} catch (ActivityNotFoundException e) {
					Log.w("URLSpan", "Actvity was not found for intent, " + botActionIntent.toString());
				}
				break;

		}

		if (getAdapter() != null) {
			if (getAdapter() instanceof BotAdapter) {
				((BotAdapter) getAdapter()).setData(null);
				setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Attaches the bot's adapter and starts its search, or hides the widget when bot is null. If
	 * that adapter is already attached, a bot without loadOnlyOnce restarts its loader, while a
	 * loadOnlyOnce bot only reapplies its caption or filter. Otherwise the observer moves from the
	 * old adapter to the new one before setAdapter, and the loader restarts. The cast requires the
	 * context to be an Activity.
	 */
	public void performBotSearch(BOT bot) {
		if (bot != null) {
			currentBot = bot;
			searchString = bot.searchText;
			// Vertical bots get a light gray background, horizontal ones white.
			setLayoutManager(bot.layoutType == LAYOUT_VERTICAL ? verticalLayoutManager : horizontalLayoutManager);
			if (bot.layoutType == LAYOUT_VERTICAL) {
				setBackgroundColor(getResources().getColor(R.color.light_gray_2));
			} else {
				setBackgroundColor(getResources().getColor(R.color.white));
			}
			Adapter currentAdapter;
			BotAdapter adapter = bot.getAdapter();
			if (adapter instanceof YelpBotAdapter) {
				YelpBotAdapter yelpBotAdapter = (YelpBotAdapter) adapter;
				// The YelpBotAdapter is given a reference to this view.
				yelpBotAdapter.setRecyclerView(this);
			}
			if ((currentAdapter = getAdapter()) != null && currentAdapter == adapter) {
				if (!bot.loadOnlyOnce) {
					((Activity) getContext()).getLoaderManager()
							.restartLoader(bot.ordinal(), null, this);
					if (messageSendHandler != null) {
						// Status 0 marks a load in progress; onLoadFinished later reports 1.
						messageSendHandler.onStatusUpdate(0);
					}
				} else {
					if (adapter instanceof MemeBotAdapter) {
						MemeBotAdapter memeBotAdapter = (MemeBotAdapter) adapter;
						memeBotAdapter.setCaption(searchString, InlineBotResponseWidget.this);
						// Visibility is set here because no new data arrives to trigger the
						// observer.
						if (getVisibility() != View.VISIBLE) {
							setVisibility(View.VISIBLE);
						}
					} else if (adapter instanceof ListOfBotsAdapter) {
						ListOfBotsAdapter listOfBotsAdapter = (ListOfBotsAdapter) adapter;
						listOfBotsAdapter.setFilter(searchString);
						if (getVisibility() != View.VISIBLE) {
							setVisibility(View.VISIBLE);
						}
					} else if (adapter instanceof CompanyBotActionAdapter) {
						CompanyBotActionAdapter companyBotActionAdapter = (CompanyBotActionAdapter) adapter;
						companyBotActionAdapter.setFilter(searchString);
						if (getVisibility() != View.VISIBLE) {
							setVisibility(View.VISIBLE);
						}
					}
				}
			} else {
				if (currentAdapter != null) {
					try {
						currentAdapter.unregisterAdapterDataObserver(emptyObserver);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
				adapter.setMessageSendHandler(this);
				adapter.registerAdapterDataObserver(emptyObserver);
				setAdapter(adapter);
				((Activity) getContext()).getLoaderManager()
						.restartLoader(bot.ordinal(), null, this);
				if (messageSendHandler != null) {
					messageSendHandler.onStatusUpdate(0);
				}
			}
		} else {
			currentBot = null;
			setVisibility(View.GONE);
		}
	}

	/**
	 * Handles each change of the input text. No match cancels any pending search, detaches the
	 * adapter and hides the widget. MEME, LIST_OF_BOTS and COMPANY_BOTS_ACTION, the loadOnlyOnce
	 * bots, search at once; the others are debounced. Null input only clears currentBot.
	 */
	public void parseAndSearch(String inputText) throws IllegalAccessException, InstantiationException {
		if (inputText == null) {
			currentBot = null;
			return;
		}
		// One Timer thread is created lazily and reused for all debounced searches.
		if (mTimer == null) {
			mTimer = new Timer();
		}
		final BOT bot = BOT.getBotLoader(inputText);
		if (bot == null) {
			if (botTimerTask != null) {
				botTimerTask.cancel();
			}
			Adapter currentAdapter = getAdapter();
			if (currentAdapter != null) {
				try {
					currentAdapter.unregisterAdapterDataObserver(emptyObserver);
				} catch (Exception ignored) {
				}
			}
			setAdapter(null);
			setVisibility(View.GONE);
		} else {
			Log.d("BotSearch", bot.name() + ":" + bot.searchText);
			currentBot = bot;
			if (bot == BOT.MEME || bot == BOT.LIST_OF_BOTS || bot == BOT.COMPANY_BOTS_ACTION) {
				if (botTimerTask != null) {
					botTimerTask.cancel();
				}
				performBotSearch(bot);
			} else {
				if (botTimerTask != null) {
					botTimerTask.cancel();
				}
				// Debounce: search only after the input has been idle for a second
				botTimerTask = new TimerTask() {
					@Override
					public void run() {
						// The timer fires on its own thread, so the search is posted to the UI
						// thread.
						AlrerelApp.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// bot is captured as final; its searchText is read when the task
								// runs.
								performBotSearch(bot);
							}
						});
					}
				};
				mTimer.schedule(botTimerTask, 1000);
			}
		}
	}
}
