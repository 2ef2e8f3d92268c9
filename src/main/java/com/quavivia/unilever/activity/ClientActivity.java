/*
 * Shows one client picked from a search list, first with the fields the list row already carries
 * and then with details loaded in the background, and sends the action button to an edit or create
 * screen for that client. createView builds the layout and subscribes the button, then starts one
 * of two loads depending on whether the row is an AutomaticaListClient or a KonturClient. Each
 * load fills the views on the main thread and enables the button. onFragmentCreate reads the
 * session key and decoded static data from the arguments, so it must run before createView and the
 * loaders use them. Every Rx subscription is collected in one CompositeDisposable, which is
 * disposed when the fragment is destroyed.
 */
package com.quavivia.unilever.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkError;
import com.jakewharton.rxbinding3.view.RxView;
import com.rollbar.android.Rollbar;
import com.quavivia.automatica.R;
import com.quavivia.unilever.adapter.SearchClientAdapter;
import com.quavivia.unilever.data.model.automatica.AutomaticaFullClient;
import com.quavivia.unilever.data.model.automatica.AutomaticaFullStore;
import com.quavivia.unilever.data.model.automatica.AutomaticaListClient;
import com.quavivia.unilever.data.model.automatica.CreateClientTicket;
import com.quavivia.unilever.data.model.automatica.CreateStoreTicket;
import com.quavivia.unilever.data.model.automatica.EditClientTicket;
import com.quavivia.unilever.data.model.automatica.EditStoreTicket;
import com.quavivia.unilever.data.model.automatica.Static;
import com.quavivia.unilever.data.model.kontur.KonturClient;
import com.quavivia.unilever.data.repository.AutomaticaRepository;
import com.quavivia.unilever.data.repository.KonturRepository;
import com.quavivia.unilever.util.Dialogs;
import com.quavivia.unilever.util.ViewUtils;
import com.quavivia.unilever.view.EditStoreView;
import com.quavivia.unilever.view.RatingLayout;

import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AlertsCreator;
import org.telegram.ui.Components.LayoutHelper;

/**
 * View for open client
 */
public class ClientActivity extends BaseFragment {

  /**
   * Log tag shared by every Log call here, including those in the static mergeKonturClient.
   */
  private static final String TAG = "ClientActivity";
  /**
   * Collects the subscriptions from button clicks, both loaders and the store rows, so one dispose
   * in onFragmentDestroy stops all callbacks that would touch views.
   */
  private CompositeDisposable compositeDisposable = new CompositeDisposable();

  /**
   * The row tapped in search, kept as passed to the constructor; it drives the first render and,
   * by its runtime type, which load path runs.
   */
  @Nullable
  private SearchClientAdapter.ClientRow clientRow;
  /**
   * Read from the "session_key" argument; sent with the Automatica client request.
   */
  @Nullable
  private String sessionKey;
  /**
   * Decoded from the "static_data" argument; supplies the properties used for tickets and
   * requests, and the Kontur API key.
   */
  @Nullable
  private Static staticData;
  /**
   * Starts disabled in createView and is enabled only by setKonturClient or setFullClient, so a
   * tap cannot be handled before details are loaded.
   */
  @Nullable
  private Button actionButton;
  /**
   * Set only in the success callback of loadAutomaticaClient and stays null for Kontur rows; the
   * button handler, store rows and add-store button read it.
   */
  @Nullable
  private AutomaticaFullClient automaticaFullClient;

  // Views
  @Nullable
  private View dissolvedView;
  /**
   * Shows the row's trust report first, then the loaded client's once setFullClient runs.
   */
  @Nullable
  private RatingLayout ratingLayout;
  /**
   * Filled by setBlock with one block entry per line.
   */
  @Nullable
  private TextView blockView;
  @Nullable
  private View blockTitle;
  @Nullable
  private TextView fullNameTextView;
  /**
   * Made visible only when the loaded client flags its full name as updated; each other ...Updated
   * view follows the same rule for its field.
   */
  @Nullable
  private TextView fullNameUpdated;
  @Nullable
  private TextView addressTextView;
  @Nullable
  private TextView addressUpdated;
  /**
   * Head, OKPO, OGRN and KPP start as "-" because the list row does not supply them; the loaders
   * replace them.
   */
  @Nullable
  private TextView headTextView;
  @Nullable
  private TextView headUpdated;
  @Nullable
  private TextView okpoTextView;
  @Nullable
  private TextView okpoUpdated;
  @Nullable
  private TextView ogrnTextView;
  @Nullable
  private TextView ogrnUpdated;
  @Nullable
  private TextView kppTextView;
  @Nullable
  private TextView kppUpdated;
  /**
   * Holds a "-" placeholder until setFullClient swaps it for one EditStoreView per store, followed
   * by the add-store button.
   */
  @Nullable
  private ViewGroup storesLayout;

  /**
   * args go to BaseFragment and are later read through getArguments(), then forwarded to every
   * screen opened from here.
   */
  public ClientActivity(@Nullable Bundle args, @NonNull SearchClientAdapter.ClientRow clientRow) {
    super(args);
    this.clientRow = clientRow;
  }

  /**
   * Runs before createView. The loaders and ticket builders dereference sessionKey and staticData
   * without checking for null.
   */
  @Override
  public boolean onFragmentCreate() {
    sessionKey = getArguments().getString("session_key");
    staticData = Static.decode(getArguments().getString("static_data"));

    return super.onFragmentCreate();
  }

  @Override
  public void onFragmentDestroy() {
    // One dispose ends all click and load subscriptions; a CompositeDisposable that is already
    // disposed also disposes anything added to it later.
    if (compositeDisposable != null) compositeDisposable.dispose();
    super.onFragmentDestroy();
  }

  @SuppressLint({"InflateParams", "UseRequireInsteadOfGet"}) // TODO Get rid of getParentActivity()!
  @Override
  public View createView(Context context) {
    actionBar.setTitle(LocaleController.getString("AutomaticaClient", R.string.AutomaticaClient));
    actionBar.setBackgroundColor(Theme.getColor(Theme.key_avatar_backgroundActionBarBlue));
    actionBar.setItemsBackgroundColor(Theme.getColor(Theme.key_avatar_actionBarSelectorBlue), false);
    actionBar.setItemsColor(Theme.getColor(Theme.key_avatar_actionBarIconBlue), false);
    actionBar.setBackButtonImage(R.drawable.ic_ab_back);
    actionBar.setAllowOverlayTitle(true);
    if (AndroidUtilities.isTablet()) {
      actionBar.setOccupyStatusBar(false);
    }
    actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
      @Override
      public void onItemClick(int id) {
        // Id -1 is the back button item, which closes this fragment.
        if (id == -1) {
          finishFragment();
        }
      }
    });

    fragmentView = new FrameLayout(context);
    fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
    // The tag records the theme key used for the background color.
    fragmentView.setTag(Theme.key_windowBackgroundGray);
    FrameLayout frameLayout = (FrameLayout) fragmentView;
    frameLayout.setFocusable(true);
    frameLayout.setFocusableInTouchMode(true);

    // Inflating with attachToRoot true places layout_client inside frameLayout, so every
    // findViewById below searches within it.
    LayoutInflater.from(context).inflate(R.layout.layout_client, frameLayout, true);

    dissolvedView = frameLayout.findViewById(R.id.dissolved);

    ratingLayout = frameLayout.findViewById(R.id.ratingLayout);
    ratingLayout.setRating(clientRow.getTrustReport());

    blockTitle = frameLayout.findViewById(R.id.blockTitle);
    blockView = frameLayout.findViewById(R.id.blockView);

    fullNameTextView = frameLayout.findViewById(R.id.fullName);
    fullNameTextView.setText(clientRow.getFullName());
    fullNameUpdated = frameLayout.findViewById(R.id.nameUpdated);

    addressTextView = frameLayout.findViewById(R.id.address);
    // An empty value from the row is shown as "-". The 1C code and the contract number below
    // follow the same rule.
    addressTextView.setText(clientRow.getAddress().isEmpty() ? "-" : clientRow.getAddress());
    addressUpdated = frameLayout.findViewById(R.id.addressUpdated);

    ((TextView) frameLayout.findViewById(R.id.inn)).setText(clientRow.getInn());
    ((TextView) frameLayout.findViewById(R.id.code1c)).setText(clientRow.getCode1c().isEmpty() ? "-" : clientRow.getCode1c());

    ((TextView) frameLayout.findViewById(R.id.contract_number)).setText(clientRow.getContractNumber().isEmpty() ? "-" : clientRow.getContractNumber());

    headTextView = frameLayout.findViewById(R.id.head);
    headTextView.setText("-");
    headUpdated = frameLayout.findViewById(R.id.headUpdated);

    okpoTextView = frameLayout.findViewById(R.id.okpo);
    okpoTextView.setText("-");
    okpoUpdated = frameLayout.findViewById(R.id.okpoUpdated);

    ogrnTextView = frameLayout.findViewById(R.id.ogrn);
    ogrnTextView.setText("-");
    ogrnUpdated = frameLayout.findViewById(R.id.ogrnUpdated);

    kppTextView = frameLayout.findViewById(R.id.kpp);
    kppTextView.setText("-");
    kppUpdated = frameLayout.findViewById(R.id.kppUpdated);

    // Stores
    storesLayout = frameLayout.findViewById(R.id.stores);
    // The placeholder uses the parent activity as its context. It is removed only when a loaded
    // client has at least one store.
    TextView placeHolder = new TextView(getParentActivity());
    placeHolder.setTextColor(ContextCompat.getColor(getParentActivity(), R.color.gray_900));
    placeHolder.setText("-");
    storesLayout.addView(placeHolder, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

    TextView summaryView = frameLayout.findViewById(R.id.summary);
    // Partner status sets the summary color and text, and whether the button reads Edit or Create.
    summaryView.setTextColor(ContextCompat.getColor(context, clientRow.isPartner() ? R.color.light_green_500 : R.color.red_500));
    summaryView.setText(clientRow.isPartner() ? R.string.AutomaticaPartner: R.string.AutomaticaNotPartner);

    actionButton = frameLayout.findViewById(R.id.actionButton);
    actionButton.setEnabled(false);
    actionButton.setText(clientRow.isPartner() ? R.string.AutomaticaEdit : R.string.AutomaticaCreate);
    ViewUtils.applyAutomaticaButtonStyle(actionButton);
    // Each click turns into a Maybe of a pair: first is what to open, second is whether opening is
    // allowed. flatMapMaybe lets a tap produce nothing without ending the click stream.
    Disposable disposable = RxView.clicks(actionButton)
        .map(unit -> clientRow)
        .flatMapMaybe(row -> {
          // A client already in Automatica needs no draft check, so the loaded full client is
          // passed on with true.
          if (clientRow instanceof AutomaticaListClient) return Maybe.just(Pair.<Object, Boolean>create(automaticaFullClient, true));
          KonturClient kClient = (KonturClient) clientRow;
          // For a Kontur client, the draft check decides the pair. If a draft with the same INN
          // exists, the result is (null, false) and the subscriber shows the
          // DraftWithSameInnExists message. If none exists, the result is (client, true) and the
          // create screen opens.
          return AutomaticaRepository.draftExists(kClient.getInn())
              .map(exists -> exists ? Pair.<Object, Boolean>create(null, false) : Pair.<Object, Boolean>create(kClient, true))
              .toMaybe()
              // A failed check is reported and shown; it ends this tap only, so the next one
              // checks again.
              .doOnError(t -> {
                Log.e(TAG, "An error occurred while checking for a draft:", t);
                Rollbar.instance().error(t, "Ошибка проверки черновика.");
                Toast.makeText(getParentActivity(), R.string.AutomaticaUnknownError, Toast.LENGTH_LONG).show();
              })
              .onErrorComplete();
        })
        .subscribe(pair -> {
          // When second is true, an AutomaticaFullClient opens editing unless its 1C processing
          // flag is set, in which case an alert says editing is disabled. Any other first value is
          // treated as the Kontur row and opens the create screen, with a ticket built from
          // staticData.properties.
          if (pair.second) {
            if (pair.first instanceof AutomaticaFullClient) {
              if (automaticaFullClient.isOneCInProcessing()) {
                AlertsCreator.showSimpleAlert(ClientActivity.this, LocaleController.getString("Attention", R.string.Attention), LocaleController.getString("Automatica_ClientEditingDisabled", R.string.Automatica_ClientEditingDisabled));
              } else {
                presentFragment(new EditClientActivity(getArguments(), new EditClientTicket(automaticaFullClient)), true);
              }
            } else {
              KonturClient client = (KonturClient) clientRow;
              CreateClientTicket createClientTicket = new CreateClientTicket(staticData.properties, client);
              presentFragment(new CreateClientActivity(getArguments(), createClientTicket), true);
            }
          } else {
            Dialogs.showMessageAlert(ClientActivity.this, R.string.Attention, R.string.DraftWithSameInnExists);
          }
        }, t -> {
          // An error reaching this handler ends the click subscription, so later taps are ignored
          // until the view is rebuilt. Draft-check errors never get here because onErrorComplete
          // turns them into an empty result.
          Log.e(TAG, "An error occurred while opening client:", t);
          Rollbar.instance().error(t, "Ошибка открытия клиента.");
        });
    compositeDisposable.add(disposable);

    // Only these two row types start a load; for any other type the button stays disabled.
    if (clientRow instanceof AutomaticaListClient) {
      loadAutomaticaClient((AutomaticaListClient) clientRow);
    } else if (clientRow instanceof KonturClient) {
      loadKonturDetails((KonturClient) clientRow);
    }

    return fragmentView;
  }

  /**
   * A legal entity (isUl) is shown straight from the row. Otherwise EGR details are fetched first
   * to fill the entrepreneur's address. The success and error paths both end in setKonturClient,
   * so the button is enabled even when the fetch fails.
   */
  private void loadKonturDetails(@NonNull KonturClient client) {
    if (client.isUl()) {
      setKonturClient();
      return;
    }

    // With no attached activity nothing loads, and the button stays disabled.
    if (getParentActivity() == null) return;
    Activity activity = getParentActivity();

    // Both callbacks dismiss this progress dialog first.
    Dialogs.showProgressAlert(this);
    Disposable disposable = KonturRepository.egrDetails(activity, staticData.settings.kontur.key, client.getInn(), client.getOgrn())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(kontur -> {
          dismissCurrentDialig();
          // Only the first EGR entry is used; an empty list leaves the row's address unchanged.
          if (kontur.size() > 0) client.setIpDetailsAddress(kontur.get(0).getIP().buildDetailsAddress());
          setKonturClient();
        }, t -> {
          dismissCurrentDialig();
          Log.e(TAG, "An error occurred while loading kontur IP details:", t);
          int toastMessageStringId = R.string.AutomaticaUnknownError;
          // A NetworkError shows a connection message and is not sent to Rollbar. Any other error
          // is reported and shows the generic message.
          if (t instanceof NetworkError) toastMessageStringId = R.string.ConnectionProblems;
          else Rollbar.instance().error(t, "Ошибка получения детальной инфорации об ИП.");

          Toast.makeText(getParentActivity(), toastMessageStringId, Toast.LENGTH_LONG).show();
          setKonturClient();
        });
    compositeDisposable.add(disposable);
  }

  /**
   * Fetches the full client by id. If its trust or brief report is empty, a Kontur lookup by INN
   * is chained and merged into the client before it reaches the main thread.
   */
  private void loadAutomaticaClient(@NonNull AutomaticaListClient listClient) {
    if (getParentActivity() == null) return;
    Activity activity = getParentActivity();

    Dialogs.showProgressAlert(this);
    Disposable disposable = AutomaticaRepository.getClient(activity, sessionKey, staticData.properties, listClient.getId())
        .flatMap(fullClient -> {
          // Kontur is skipped only when both reports are non-empty. For example, a present trust
          // report with an empty brief report still triggers the lookup.
          if (!fullClient.getTrustReport().isEmpty() && !fullClient.getBriefReport().isEmpty()) {
            return Single.just(fullClient);
          } else {
            String apiKey = staticData.settings.kontur.key;
            String inn = fullClient.getInn();
            Log.d(TAG, String.format("Trust report is empty. Try to find it in Kontur by inn=`%s`", inn));
            return KonturRepository.getReq(activity, apiKey, inn)
                .map(konturClients -> mergeKonturClient(apiKey, inn, fullClient, konturClients));
          }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(fullClient -> {
          dismissCurrentDialig();
          // The field must be set before setFullClient, which reads it. On error it stays null and
          // the button stays disabled.
          automaticaFullClient = fullClient;
          setFullClient();
        }, t -> {
          dismissCurrentDialig();

          Log.e(TAG, "An error occurred while loading automatica client:", t);
          int toastMessageStringId = R.string.AutomaticaUnknownError;
          if (t instanceof NetworkError) toastMessageStringId = R.string.ConnectionProblems;
          else Rollbar.instance().error(t, "Ошибка получения подробной информации о контрагенте.");

          Toast.makeText(getParentActivity(), toastMessageStringId, Toast.LENGTH_LONG).show();
        });
    compositeDisposable.add(disposable);
  }

  /**
   * Copies reports and requisites from the first Kontur match into the given client and returns
   * that same object. With no match, the client comes back unchanged, and a warning with the count
   * (0 in that branch) is logged and sent to Rollbar. It is static so it can run inside the Rx
   * chain without touching fragment state.
   */
  static AutomaticaFullClient mergeKonturClient(String apiKey, String inn, AutomaticaFullClient client, List<KonturClient> kClients) throws Exception {
    int kClientListSize = kClients.size();

    if (kClientListSize > 0) {
      KonturClient kClient = kClients.get(0);
      String trustReport = kClient.getTrustReport();
      // Both PDF links are generated from the Kontur API key passed in.
      String briefReportPdfLink = kClient.generateBriefReportPdfLink(apiKey);
      String excerptLink = kClient.generateExcerptPdfLink(apiKey);

      Log.d(TAG, String.format("Found kontur client with inn `%s`: trustReport: `%s`, briefReportPdfLink: `%s`, excerpt: `%s`",
          inn, trustReport, briefReportPdfLink, excerptLink));

      // Reports are stored through setValue under fixed keys, while requisites use typed setters.
      // A match overwrites every one of these fields with whatever it holds.
      client.setValue("trust_report", trustReport);
      client.setValue("brief_report", briefReportPdfLink);
      client.setValue("excerpt", excerptLink);

      client.setFullName(kClient.getFullName());
      client.setAddress(kClient.getAddress());
      client.setHead(kClient.getDirector());
      client.setOkpo(kClient.getOkpo());
      client.setOgrn(kClient.getOgrn());
      client.setKpp(kClient.getKpp());
      client.setDissolved(kClient.isDissolved());
    } else {
      String errorMessage = String.format(Locale.getDefault(), "Найдено %d контрагентов в Контуре для обновления данных о благонадежности по ИНН `%s`",
          kClientListSize, inn);
      Log.w(TAG, errorMessage);
      Rollbar.instance().warning(errorMessage);
    }

    return client;
  }

  /**
   * Fills the fields from clientRow cast to KonturClient, shows "-" for empty values, and enables
   * the action button. It is called only from loadKonturDetails, whose caller has already checked
   * the row's type.
   */
  private void setKonturClient() {
    KonturClient kClient = (KonturClient) clientRow;
    addressTextView.setText(clientRow.getAddress().isEmpty() ? "-" : kClient.getAddress());
    headTextView.setText(kClient.getDirector().isEmpty() ? "-" : kClient.getDirector());
    okpoTextView.setText(kClient.getOkpo().isEmpty() ? "-" : kClient.getOkpo());
    ogrnTextView.setText(kClient.getOgrn().isEmpty() ? "-" : kClient.getOgrn());
    kppTextView.setText(kClient.getKpp().isEmpty() ? "-" : kClient.getKpp());
    actionButton.setEnabled(true);
  }

  @SuppressWarnings({"UseRequireInsteadOfGet", "RedundantSuppression"}) // TODO Get rid of getParentActivity()!
  private void setFullClient() {
    dissolvedView.setVisibility(automaticaFullClient.isDissolved() ? View.VISIBLE : View.GONE);
    ratingLayout.setRating(automaticaFullClient.getTrustReport());
    setBlock(automaticaFullClient.getBlockData());

    // Address
    if (automaticaFullClient.isAddressUpdated()) {
      // The address is replaced only when flagged as updated; otherwise the row's address stays.
      addressTextView.setText(automaticaFullClient.getAddress());
      addressUpdated.setVisibility(View.VISIBLE);
    }

    // Each requisite is first set from the loaded client, with "-" for an empty value, then
    // overwritten and marked when its updated flag is set.
    fullNameTextView.setText(automaticaFullClient.getFullName().isEmpty() ? "-" : automaticaFullClient.getFullName());
    if (automaticaFullClient.isFullNameUpdated()) {
      fullNameTextView.setText(automaticaFullClient.getFullName());
      fullNameUpdated.setVisibility(View.VISIBLE);
    }

    // The plain value comes from getDirector, while the updated branch shows getHead.
    headTextView.setText(automaticaFullClient.getDirector().isEmpty() ? "-" : automaticaFullClient.getDirector());
    if (automaticaFullClient.isHeadUpdated()) {
      headTextView.setText(automaticaFullClient.getHead());
      headUpdated.setVisibility(View.VISIBLE);
    }

    okpoTextView.setText(automaticaFullClient.getOkpo().isEmpty() ? "-" : automaticaFullClient.getOkpo());
    if (automaticaFullClient.isOkpoUpdated()) {
      okpoTextView.setText(automaticaFullClient.getOkpo());
      okpoUpdated.setVisibility(View.VISIBLE);
    }

    ogrnTextView.setText(automaticaFullClient.getOgrn().isEmpty() ? "-" : automaticaFullClient.getOgrn());
    if (automaticaFullClient.isOgrnUpdated()) {
      ogrnTextView.setText(automaticaFullClient.getOgrn());
      ogrnUpdated.setVisibility(View.VISIBLE);
    }

    kppTextView.setText(automaticaFullClient.getKpp().isEmpty() ? "-" : automaticaFullClient.getKpp());
    if (automaticaFullClient.isKppUpdated()) {
      kppTextView.setText(automaticaFullClient.getKpp());
      kppUpdated.setVisibility(View.VISIBLE);
    }

    // Stores
    Activity activity = getParentActivity();

    // An empty store list keeps the "-" placeholder.
    if (!automaticaFullClient.getStores().isEmpty()) {
      storesLayout.removeAllViews();
      for (AutomaticaFullStore store : automaticaFullClient.getStores()) {
        EditStoreView button = new EditStoreView(activity);
        button.setText(store.getName());
        button.setBlock(store.getBlockData());
        button.setDisabled(store.isOneCInProcessing());
        storesLayout.addView(button, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        // Each subscription captures its own store. A tap edits that store, or shows the
        // store-editing-disabled alert when its 1C processing flag is set.
        Disposable disposable = button.actionClicks().subscribe(
            unit -> {
              if (store.isOneCInProcessing()) {
                AlertsCreator.showSimpleAlert(ClientActivity.this, LocaleController.getString("Attention", R.string.Attention), LocaleController.getString("Automatica_StoreEditingDisabled", R.string.Automatica_StoreEditingDisabled));
              } else {
                presentFragment(new EditStoreActivity(getArguments(), automaticaFullClient, new EditStoreTicket(automaticaFullClient, store)));
              }
            }, t -> {
              Log.e(TAG, "An error occurred while opening store for editing:", t);
              Toast.makeText(getParentActivity(), R.string.AutomaticaUnknownError, Toast.LENGTH_LONG).show();
            });
        compositeDisposable.add(disposable);
      }
    }

    // Without an external id, no add-store button is added and the action button stays disabled.
    if (automaticaFullClient.getExternalId() != null && !automaticaFullClient.getExternalId().isEmpty()) {
      Button addStoreView = new Button(getParentActivity());
      addStoreView.setText(R.string.AddStore);
      ViewUtils.applyAutomaticaButtonStyle(addStoreView);
      storesLayout.addView(addStoreView);

      Disposable addStoreSub = RxView.clicks(addStoreView).subscribe(
          unit -> {
            CreateStoreTicket createStoreTicket = new CreateStoreTicket(automaticaFullClient, staticData.properties);
            presentFragment(new CreateStoreActivity(getArguments(), automaticaFullClient, createStoreTicket));
          },
          t -> Log.e(TAG, "An error occurred while adding new store:", t)
      );
      compositeDisposable.add(addStoreSub);

      // Enable Detail button after successfully fetching data from Automatica
      actionButton.setEnabled(true);
      // With 1C processing set, the button stays enabled but is greyed; a tap then shows the
      // editing-disabled alert instead of opening the editor.
      if (automaticaFullClient.isOneCInProcessing()) ViewUtils.applyAutomaticaGreyButtonStyle(actionButton);
    }
  }

  /**
   * An empty string hides both the block title and its text. Otherwise entries split on ";" are
   * shown one per line, so "a;b" becomes "a\nb\n"; split drops trailing empty entries, so "a;b;"
   * gives the same result.
   */
  public void setBlock(String block) {
    if (block.isEmpty()) {
      blockTitle.setVisibility(View.GONE);
      blockView.setVisibility(View.GONE);
    } else {
      blockTitle.setVisibility(View.VISIBLE);
      blockView.setVisibility(View.VISIBLE);

      StringBuilder stringBuilder = new StringBuilder();
      String[] strings = block.split(";");
      for (String s : strings) {
        stringBuilder.append(s).append("\n");
      }

      blockView.setText(stringBuilder);
    }
  }
}
