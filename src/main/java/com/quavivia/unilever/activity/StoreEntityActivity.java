/*
 * Builds the form for a store entity on top of EntityActivity. Each add or init method sets up one
 * input view from a Property and subscribes to its events so that edits are written back with
 * getEntity().updateValue. It keeps each subscription in compositeDisposable, adds the view to
 * rootLayout and, for most fields, records the property and view pair in entities. The address
 * field finds a service zone by testing the picked point against polygons parsed from the
 * "placemarks" argument, which onFragmentCreate must read first. The supervised-object field polls
 * a Mercury operation through MercuryRepository and lets the user pick a location, and validate
 * adds store-specific rules on top of the base checks in a fixed order.
 */
package com.quavivia.unilever.activity;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.PolyUtil;
import com.rollbar.android.Rollbar;
import com.quavivia.automatica.R;
import com.quavivia.unilever.data.model.automatica.Dictionary;
import com.quavivia.unilever.data.model.automatica.Placemark;
import com.quavivia.unilever.data.model.automatica.Property;
import com.quavivia.unilever.data.repository.MercuryRepository;
import com.quavivia.unilever.exception.DictionaryItemNotFound;
import com.quavivia.unilever.exception.PlacemarkNotFound;
import com.quavivia.unilever.util.Dialogs;
import com.quavivia.unilever.util.Triple;
import com.quavivia.unilever.view.ClientShortView;
import com.quavivia.unilever.view.DropdownView;
import com.quavivia.unilever.view.EditTextView;
import com.quavivia.unilever.view.FindEditTextView;
import com.quavivia.unilever.view.GeoEditTextView;
import com.quavivia.unilever.view.TimeRangeView;
import com.quavivia.unilever.view.VisitDaysView;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.telegram.messenger.LocaleController;

/**
 * Subclasses call these builders to assemble the form, and each builder keeps its subscriptions in
 * compositeDisposable next to the others.
 */
public abstract class StoreEntityActivity extends EntityActivity {

    /**
     * Raw JSON array of Placemark objects, parsed again on each address pick in initGeo; it stays
     * null until onFragmentCreate runs.
     */
    private String placemarks;
    private ClientShortView.ClientViewInterface client;

    /**
     * client may be null; in that case findMercuryLocation never emits and validate skips the
     * subject code comparison.
     */
    public StoreEntityActivity(Bundle args, ClientShortView.ClientViewInterface client) {
        super(args);
        this.client = client;
    }

    @Override
    public boolean onFragmentCreate() {
        // The string is parsed only later, inside initGeo's address callback, so it must be stored
        // here before any address is picked.
        placemarks = arguments.getString("placemarks");
        return super.onFragmentCreate();
    }

    /**
     * Initialize a {@link GeoEditTextView} and attach handlers.
     *
     * @param address the address property
     * @param lat the latitude property
     * @param lon the longitude property
     * @param zone the service zone property
     * @param title the item title
     * @param subtitle the item subtitle
     * @param view the geo edit text view
     * @param onAddressFound a consumer that is called when the address is found
     */
    protected void initGeo(final Property address,
                           final Property lat,
                           final Property lon,
                           final Property zone,
                           String title,
                           String subtitle,
                           final GeoEditTextView view,
                           Consumer<String> onAddressFound) {
        view.setTitle(title, address.canBeEmpty);
        view.setValue(getEntity().getValue(address));
        view.setSubtitle(subtitle);

        // The stored zone is a dictionary item id held as text, and it is matched against item ids
        // ignoring case to find the name shown as the subvalue.
        final String initialServiceZone = getEntity().getValue(zone);

        try {
            // blockingGet runs this lookup on the calling thread, and firstOrError turns an
            // unmatched or empty stored id into NoSuchElementException, which only logs a warning
            // and leaves the subvalue unset.
            final Dictionary.Item item = staticData.getDictionaryObservable(zone)
                    .filter(item1 -> String.valueOf(item1.id).equalsIgnoreCase(initialServiceZone))
                    .firstOrError()
                    .blockingGet();

            view.setSubvalue(item.name);
        } catch (NoSuchElementException ex) {
            Log.w(TAG, String.format("Initial service zone for value `%s` item not found.", initialServiceZone));
        }

        // Each click opens a new AddressActivity whose delegate receives a pair of address text
        // and a coordinate string, or null when nothing was chosen.
        final Disposable handler = view.clicks().subscribe(o -> {
            final AddressActivity fragment = new AddressActivity(arguments, 0);

            fragment.setDelegate(result -> {
                if (result == null) return;

                // The coordinate string holds longitude, then latitude, separated by a space; for
                // example "37.62 55.75" gives latitude 55.75 and longitude 37.62.
                final LatLng location = Observable.just(result.second.split(" "))
                        .map(c -> new LatLng(Double.parseDouble(c[1]), Double.parseDouble(c[0])))
                        .blockingFirst();

                view.setValue(result.first);
                view.setError(false);

                // Address, latitude and longitude are written before the zone search starts, so
                // they are kept even when no zone is found.
                getEntity().updateValue(address, result.first);
                getEntity().updateValue(lat, String.valueOf(location.latitude));
                getEntity().updateValue(lon, String.valueOf(location.longitude));

                // Exceptions from the optional callback are printed and swallowed, so the zone
                // search below still runs.
                if (onAddressFound != null) {
                    try {
                        onAddressFound.accept(result.first);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Parsing is deferred into the Single so that it runs on the io scheduler together
                // with the polygon test.
                final Single<List<Placemark>> placemarkSingle = Single.fromCallable(() -> {
                    final Type type = new TypeToken<ArrayList<Placemark>>() {}.getType();
                    return new Gson().fromJson(placemarks, type);
                });

                // The first placemark whose polygon contains the point wins, tested with geodesic
                // edges; if none matches, the chain ends with PlacemarkNotFound.
                final Disposable serviceZoneHandler = placemarkSingle.flatMap(items -> {
                    for (Placemark placemark : items) {
                        if (PolyUtil.containsLocation(location, placemark.getCoordinates(), true)) {
                            return Single.just(placemark);
                        }
                    }
                    return Single.error(new PlacemarkNotFound("Polygon for selected location not found."));
                })
                .flatMap(placemark -> {
                    // The placemark's description must equal the name of a zone dictionary item,
                    // ignoring case, and that item's id is what gets stored.
                    final String name = placemark.getDescription();

                    try {
                        return Single.just(staticData.getDictionaryObservable(zone)
                                .filter(item -> {
                                    return item.name.equalsIgnoreCase(name);
                                })
                                .firstOrError()
                                .blockingGet());
                    } catch (NoSuchElementException ex) {
                        // Throwing inside the flatMap function turns the missing item into an
                        // onError carrying DictionaryItemNotFound.
                        throw new DictionaryItemNotFound(String.format("Элемент словаря свойства `%s [%d]` не найден для значения `%s`", zone.name, zone.id, name));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(item -> {
                    Log.d(TAG, String.format("ServiceZone Item: %s", item.toString()));

                    view.setSubvalue(item.name);
                    view.setSubvalueError(false);

                    // On success the zone property holds the matched item's id as text, and any
                    // earlier error mark on the subvalue is cleared.
                    getEntity().updateValue(zone, String.valueOf(item.id));
                }, ex -> {
                    // Only dictionary misses are sent to Rollbar; a point outside every polygon
                    // and any other error are just logged.
                    if (ex instanceof PlacemarkNotFound) {
                        Log.w(TAG, ex.getMessage());
                    } else if (ex instanceof DictionaryItemNotFound) {
                        Log.w(TAG, "Service zone item not found:", ex);
                        Rollbar.instance().warning(ex.getMessage());
                    } else {
                        Log.e(TAG, "An error occurred while searching for Polygon:", ex);
                    }

                    view.setSubvalue(LocaleController.getString("AutomaticaPlacemarkNotFound", R.string.AutomaticaPlacemarkNotFound));
                    view.setSubvalueError(true);

                    // Every failure clears the zone, which validate then rejects with
                    // ZoneRequired, and the user also gets an alert right away.
                    getEntity().updateValue(zone, "");

                    Dialogs.showMessageAlert(this, R.string.Attention, R.string.ZoneNotDetermined);
                });

                // The zone search subscription is kept in compositeDisposable next to the click
                // handler.
                compositeDisposable.add(serviceZoneHandler);
            });

            presentFragment(fragment);
        });

        compositeDisposable.add(handler);

        rootLayout.addView(view);

        entities.add(Pair.create(address, view));
    }

    /**
     * Emits the picked time as zero-padded hours and minutes, so 9 and 5 give "09:05" and 14 and
     * 30 give "14:30"; closing the dialog without a pick emits IllegalStateException instead.
     */
    protected Single<String> showTimeDialog() {
        // Without an activity the Single never emits, so a waiting subscriber simply gets no
        // value.
        if (getParentActivity() == null) return Single.never();

        return Single.create(emitter -> {
            // The picker always opens at 00:00 in 24-hour mode, whatever value is stored.
            final TimePickerDialog dialog = new TimePickerDialog(getParentActivity(), (view, hourOfDay, minute) -> {
                if (!emitter.isDisposed()) emitter.onSuccess(String.format("%s:%s", hourOfDay < 10 ? String.format(Locale.getDefault(), "0%d", hourOfDay) : hourOfDay, minute < 10 ? String.format(Locale.getDefault(), "0%d", minute) : minute));
            }, 0, 0, true);

            // The dialog also dismisses after a pick, but by then onSuccess has already completed
            // the emitter, so isDisposed is true and no error follows.
            dialog.setOnDismissListener(dialog1 -> {
                if (!emitter.isDisposed()) emitter.onError(new IllegalStateException("TimePickerDialog is dismissed."));
            });

            showDialog(dialog);
        });
    }

    /**
     * Both ends are stored in one property as "begin-end", for example "09:00-18:00"; each picker
     * rewrites only its own side and rereads the other side from the entity when a time is picked.
     */
    protected void addTimeRange(Property property, TimeRangeView view, String text) {
        view.setTitle(text, property.canBeEmpty);

        final String[] values = splitTimeRange(property);
        view.setValueBegin(values[0]);
        view.setValueEnd(values[1]);

        // handlers
        final Disposable beginHandler = view.getTimeBeginClicks()
                .flatMapMaybe(o -> showTimeDialog().toMaybe().onErrorComplete())
                .subscribe(time -> {
                    // onErrorComplete turns a cancelled dialog into an empty completion, so only
                    // picked times arrive here and the click stream keeps listening.
                    view.setValueBegin(time);
                    view.setErrorBegin(false);

                    // The range is read again here instead of using the values from setup, so an
                    // end picked since setup is not overwritten; for example begin "10:00" with a
                    // stored "09:00-18:00" gives "10:00-18:00".
                    final String[] currentValues = splitTimeRange(property);

                    getEntity().updateValue(property, String.format("%s-%s", time, currentValues[1]));
                });

        final Disposable endHandler = view.getTimeEndClicks()
                .flatMapMaybe(o -> showTimeDialog().toMaybe().onErrorComplete())
                .subscribe(time -> {
                    view.setValueEnd(time);
                    view.setErrorEnd(false);

                    final String[] currentValues = splitTimeRange(property);

                    // For example, end "17:00" with a stored "09:00-" gives "09:00-17:00".
                    getEntity().updateValue(property, String.format("%s-%s", currentValues[0], time));
                });

        compositeDisposable.addAll(beginHandler, endHandler);

        rootLayout.addView(view);

        // Both edit texts are registered under the same property.
        entities.add(Pair.create(property, view.getTimeBeginEditText()));
        entities.add(Pair.create(property, view.getTimeEndEditText()));
    }

    /**
     * Splits the stored range into begin and end, with empty strings for missing parts.
     * String.split drops trailing empty strings, so "09:00-" gives one element and takes the
     * endsWith branch, while "-18:00" keeps its leading empty string and arrives as two elements.
     * A null value throws inside the try and, like any other unmatched shape, ends with two empty
     * strings.
     */
    private String[] splitTimeRange(Property property) {
        final String value = getEntity().getValue(property);

        try {
            final String[] values = value.split("-");

            if (values.length == 2) {
                return new String[]{values[0], values[1]};
            } else if (values.length == 1) {
                if (value.startsWith("-")) {
                    return new String[]{ "", values[1] };
                } else if (value.endsWith("-")) {
                    return new String[]{ values[0], "" };
                }
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("Error occurred while splitting time range value: %s", value), e);
        }

        return new String[]{"", ""};
    }

    /**
     * Only the invoice property is shown and registered in entities; the real address property is
     * filled from the same view without being shown.
     */
    protected void addInvoiceAddressEditText(Property realAddress, Property invoiceAddress, EditTextView view) {
        view.setTitle(invoiceAddress.name, invoiceAddress.canBeEmpty);
        view.setValue(getEntity().getValue(invoiceAddress));
        view.setHelp(invoiceAddress.hint);

        final Disposable handler = view.getValueChanges().subscribe(value -> {
            // Typed text goes to two properties at once, so the real address and the invoice
            // address always hold the same value.
            getEntity().updateValue(realAddress, value.toString());
            getEntity().updateValue(invoiceAddress, value.toString());
        }, err -> {
            Log.e(TAG, "An error occurred while typing:", err);
        });

        compositeDisposable.add(handler);

        rootLayout.addView(view);

        entities.add(Pair.create(invoiceAddress, view));
    }

    /**
     * The view edits the code property, but the search button looks up the value typed in
     * subjectCodeView; a found enterprise id replaces this view's value, and its address fills the
     * address property.
     */
    protected void addSupervisedObjectFindEditText(Property code, Property address, FindEditTextView view, FindEditTextView subjectCodeView) {
        view.setTitle(code.name, code.canBeEmpty);
        view.setValue(getEntity().getValue(code));

        final Disposable changeHandler = view.getValueChanges().subscribe(value -> {
            // A manual edit makes any address from an earlier lookup out of date, so both the
            // shown address and the address property are cleared.
            view.setAddress(null);

            getEntity().updateValue(code, value.toString());
            getEntity().updateValue(address, "");
        });

        // The search reads the code from subjectCodeView, not from this view.
        final Disposable actionHandler = view.getActionClicks()
                .map(o -> subjectCodeView)
                .flatMapSingle(codeView -> {
                    // An empty or invalid subject code skips the network call and yields a triple
                    // whose first part is the error text shown in a toast.
                    if (codeView.getValue().isEmpty() || !codeView.isValidValue(codeView.getValue())) {
                        return Single.just(Triple.create(LocaleController.getString("SubjectCodeRequired", R.string.SubjectCodeRequired), "", ""));
                    }

                    return findMercuryLocation(codeView.getValue())
                            // a bad request yields an empty result
                            .onErrorResumeNext(throwable -> {
                                // The empty triple then leads to the not-found toast, while every
                                // other error goes on to the error handler below.
                                if (throwable instanceof IllegalStateException
                                        && throwable.getMessage().contains("bad-request")) {
                                    return Single.just(Triple.create("", "", ""));
                                } else {
                                    return Single.error(throwable);
                                }
                            });
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // dismissCurrentDialig runs on both success and error to close the progress
                    // alert opened by findMercuryLocation.
                    dismissCurrentDialig();

                    // An empty first part means there is no error text; in that case an empty
                    // second part means no location was found.
                    if (result.first.isEmpty()) {
                        final String mercuryValue = result.second;
                        final String addressValue = result.third;

                        if (mercuryValue != null && !mercuryValue.isEmpty()) {
                            view.setValue(mercuryValue);
                            view.setError(false);

                            view.setAddress(addressValue);

                            getEntity().updateValue(code, mercuryValue);
                            getEntity().updateValue(address, addressValue);
                        } else {
                            Toast.makeText(getParentActivity(), LocaleController.getString("AutomaticaMercuryNotFound", R.string.AutomaticaMercuryNotFound), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getParentActivity(),
                                result.first,
                                Toast.LENGTH_LONG).show();
                    }
                }, err -> {
                    dismissCurrentDialig();

                    Log.e(TAG, "An error occurred while getting mercury code:", err);

                    // An IllegalArgumentException here is the operation status that was still not
                    // "done" after the retries ran out; every other error is also sent to Rollbar.
                    if (err instanceof IllegalArgumentException) {
                        Toast.makeText(getParentActivity(), R.string.AutomaticaMercuryRequestsError, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getParentActivity(), R.string.AutomaticaUnknownError, Toast.LENGTH_LONG).show();

                        Rollbar.instance().error(err, "Ошибка получения данных из Меркурия.");
                    }
                });

        compositeDisposable.addAll(changeHandler, actionHandler);

        rootLayout.addView(view);

        entities.add(Pair.create(code, view));
    }

    /**
     * Find a mercury location by code and present the result
     * in a dialog where the user can select a location
     * from the list.
     *
     * @param code the location code
     * @return the single emitting an error text (empty on success), the enterprise id and the address
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    protected Single<Triple<String, String, String>> findMercuryLocation(String code) {
        // Each guard returns a Single that never emits, so the subscriber simply gets no value:
        // when there is no activity, when a dialog is already showing, or when there is no client.
        if (getParentActivity() == null) return Single.never();
        if (getVisibleDialog() != null && getVisibleDialog().isShowing()) return Single.never();
        if (client == null) return Single.never();

        // The progress alert is shown as soon as this method is called, before anything
        // subscribes; the caller closes it with dismissCurrentDialig.
        Dialogs.showProgressAlert(this);

        // retryWhen subscribes to the whole chain again, including findOperation, so only the
        // first operation id is kept and every later status check polls that same operation.
        final AtomicReference<String> operationRef = new AtomicReference<>();

        return MercuryRepository
                .findOperation(getParentActivity(), staticData.settings.mercury, code)
                .map(res -> res.id)
                .doOnSuccess(res -> {
                    if (operationRef.get() == null) {
                        operationRef.set(res);
                    }
                })
                .delay(5, TimeUnit.SECONDS)
                .flatMap(operation -> MercuryRepository.checkOperation(getParentActivity(), staticData.settings.mercury, operationRef.get()))
                .flatMap(result -> {
                    // Each pass waits 5 seconds before the check, so up to 21 checks add about 105
                    // seconds of delay on top of the request time.
                    if (result.status.equalsIgnoreCase("done")) {
                        Log.d(TAG, "Operations status is: " + result.status);

                        return MercuryRepository.getLocations(getParentActivity(), staticData.settings.mercury, code)
                                .map(mercuryLocations -> mercuryLocations.items)
                                .flatMap(locations -> {
                                    Log.d(TAG, String.format("Locations size: %d", locations.length));

                                    // An empty location list yields an all-empty triple, which the
                                    // caller reports as not found.
                                    if (locations.length == 0) {
                                        return Single.just(Triple.create("", "", ""));
                                    } else {
                                        // blockingGet only converts the array already in memory
                                        // into choice rows of name, enterprise id and address.
                                        final List<Triple<String, String, String>> items = Observable.fromArray(locations)
                                                .map(item -> Triple.create(item.name, item.enterpriseId, item.addressView))
                                                .toList()
                                                .blockingGet();

                                        // The chosen index picks the location whose enterprise id
                                        // and address are returned together with an empty error
                                        // text.
                                        return Dialogs.showChoicesDialog(this, LocaleController.getString("AutomaticaSupervisedObjectCode", R.string.AutomaticaSupervisedObjectCode), items).map(index -> Triple.create("", locations[index].enterpriseId, locations[index].addressView));
                                    }
                                });
                    } else {
                        // Any status other than "done" becomes an IllegalArgumentException, which
                        // is the only error type that retryWhen repeats.
                        return Single.error(new IllegalArgumentException("Operations status is: " + result.status));
                    }
                })
                // retry while the operation is not done, up to 20 times
                .retryWhen(errors -> {
                    // A new counter is created for each subscription; getAndIncrement < 20 allows
                    // retries while the count is 0 to 19, so the 21st failure passes the error on.
                    final AtomicInteger attempt = new AtomicInteger();

                    return errors.flatMap(err -> {
                        if (err instanceof IllegalArgumentException) {
                            if (attempt.getAndIncrement() < 20) {
                                Log.w(TAG, String.format("%s. #%d", err.getMessage(), attempt.get()));
                                // The emitted value is ignored, because any onNext from this
                                // Flowable only triggers a new subscription.
                                return Flowable.just(Triple.create("", "", ""));
                            }

                            Log.w(TAG, String.format("%s. Give up.", err.getMessage()));
                        }

                        return Flowable.error(err);
                    });
                });
    }

    /**
     * The stored value is a dictionary id whose matching item name is shown; for example a stored
     * "12" shows the name of the item with id 12, and the dropdown writes the selected item's id
     * back.
     */
    protected void addRegionDropDown(Property property, DropdownView view, String text) {
        final List<Dictionary.Item> list = staticData.getDictionaryItems(property);

        final String value = getEntity().getValue(property);

        // getValue is dereferenced, so it must not be null. An id with no matching
        // dictionary item shows an empty name.
        if (!value.isEmpty()) {
            // blockingFirst("") gives an empty name when no item has the stored id.
            final String name = Observable.fromIterable(list)
                    .filter(item -> value.equalsIgnoreCase(String.valueOf(item.id)))
                    .map(item -> item.name)
                    .blockingFirst("");

            view.setValue(name);
        }

        addDropDown(property, view, text, list, null, item -> {
            view.setValue(item.name);
            getEntity().updateValue(property, String.valueOf(item.id));
        }, false);
    }

    /**
     * The view reads and writes the property's whole value as one string, and unlike the other
     * builders it adds no entry to entities.
     */
    protected void addVisitDays(Property property) {
        final VisitDaysView view = new VisitDaysView(getParentActivity());
        view.setTitle(property.name, property.canBeEmpty);
        view.setValues(getEntity().getValue(property));

        final Disposable changeDisposable = view.getValueChangesObservable().subscribe(value -> {
            Log.d(TAG, "Value: " + value);

            getEntity().updateValue(property, value);
        }, error -> {
            Log.e(TAG, "An error occurred while updating visit days:", error);
        });

        compositeDisposable.add(changeDisposable);

        rootLayout.addView(view);
    }

    /**
     * Numeric input limited by the mask, then handed to addEditText for binding and registration.
     */
    protected void addKpp(Property property) {
        final EditTextView view = new EditTextView(getParentActivity());
        view.setNumeric(true);
        view.setMask("[000000000]", null);

        addEditText(property, view, property.name);
    }

    public void addOfdEmail(Context context, Property property) {
        final EditTextView ofdEmailEdit = new EditTextView(context);
        ofdEmailEdit.setInputTypeEmail();
        addEditText(property, ofdEmailEdit, LocaleController.getString("AutomaticaOFDEmail", R.string.AutomaticaOFDEmail));
    }

    /**
     * The allowed characters are digits, space and parentheses, so the formatting characters of
     * the mask can be entered.
     */
    public void addOfdPhone(Context context, Property property) {
        final EditTextView ofdPhoneView = new EditTextView(context);
        ofdPhoneView.setNumeric(true, "0123456789 ()");
        ofdPhoneView.setMask("[0] ([000]) [000] [00] [00]", null);
        addEditText(property, ofdPhoneView, LocaleController.getString("AutomaticaOFDPhone", R.string.AutomaticaOFDPhone));
    }

    /**
     * Runs the base validation, then applies each check only while the result is still valid, so
     * the message of the first failing rule is returned. The order is: subject codes differ,
     * service zone set, visit days set, OFD email or phone present, then email format.
     */
    @Override
    protected Single<Pair<Boolean, String>> validate() {
        return super.validate()
                .map(result -> {
                    // коды не должны совпадать
                    if (result.first && client != null) {
                        final String outletSubjectCode = client.getSubjectCode();
                        final String entitySubjectCode = getEntity().getValue("supervised_object_code");

                        // The codes are compared ignoring case and only when both are non-empty,
                        // so "abc" and "ABC" fail.
                        if (outletSubjectCode != null && !outletSubjectCode.isEmpty() && !entitySubjectCode.isEmpty() && outletSubjectCode.equalsIgnoreCase(entitySubjectCode)) {
                            return Pair.create(false, LocaleController.getString("CodesAreEqual", R.string.CodesAreEqual));
                        }
                    }

                    // зона обслуживания
                    if (result.first && getEntity().getValue("service_zone").isEmpty()) {
                        return Pair.create(false, LocaleController.getString("ZoneRequired", R.string.ZoneRequired));
                    }

                    if (result.first) {
                        final String visitDays = getEntity().getValue("visit_days");

                        // An empty value and "0000000" are both rejected.
                        if (visitDays.isEmpty() || visitDays.equalsIgnoreCase("0000000")) {
                            return Pair.create(false, LocaleController.getString("VisitDaysRequired", R.string.VisitDaysRequired));
                        }
                    }

                    return result;
                })
                .map(result -> {
                    if (result.first) {
                        final String ofdEmail = getEntity().getValue("tt_ofd_email");
                        final String ofdPhone = getEntity().getValue("tt_ofd_phone");

                        // если оба свойства пустые
                        if (ofdEmail.isEmpty() && ofdPhone.isEmpty()) {
                            return Pair.create(false, LocaleController.getString("AutomaticaEmailOrPhoneRequired", R.string.AutomaticaEmailOrPhoneRequired));
                        }
                    }

                    return result;
                })
                .map(result -> {
                    if (result.first) {
                        final String ofdEmail = getEntity().getValue("tt_ofd_email");

                        // если есть емейл то проверить его на валидность
                        if (!ofdEmail.isEmpty()) {
                            if (!isValidEmail(ofdEmail)) {
                                return Pair.create(false, LocaleController.getString("AutomaticaEmailNotValid", R.string.AutomaticaEmailNotValid));
                            }
                        }
                    }

                    return result;
                });
    }

    /**
     * Null or empty input is invalid; any other input must match the platform EMAIL_ADDRESS
     * pattern in full.
     */
    private static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
