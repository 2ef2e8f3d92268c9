/*
 * Gson model of a ticket as the server returns it: items, ticket-level values, discussions, photos
 * and status, plus constants naming ticket types and statuses. fromJson turns the item list into
 * one of the Ticket subclasses. Client items are scanned first, then store items. When an info
 * item is needed, its values go ahead of the store's own. getPhotos and getComment give the client
 * tickets a photo map and a non-null comment.
 */
package com.quavivia.unilever.data.model.automatica;

import com.google.gson.annotations.SerializedName;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class AutomaticaTicketJson {
	public static final String CODE_NAME = "ticket";

	public static final String TYPE_CLIENT_CREATE = "client_create";
	public static final String TYPE_CLIENT_EDIT = "client_update";
	public static final String TYPE_STORE_CREATE = "store_create";
	public static final String TYPE_STORE_EDIT = "store_update";
	public static final String TYPE_CLIENT_INFO = "client_info";


	public static final String STATUS_DRAFT = "draft";
	public static final String STATUS_CANCELED = "canceled";
	public static final String STATUS_MODERATION = "moderation";
	public static final String STATUS_AWAITING = "awaiting";
	public static final String STATUS_IN_WORK = "in_work";
	public static final String STATUS_IN_WORK_1C = "in_work_1c";
	public static final String STATUS_AWAITING2 = "awaiting2";
	public static final String STATUS_AWAITING3 = "awaiting3";
	public static final String STATUS_AWAITING4 = "awaiting4";
	public static final String STATUS_NEED_FIX = "need_fix";
	public static final String STATUS_SUBMIT_ORIGINALS = "submit_originals";
	public static final String STATUS_FINISHED = "finished";
	public static final String STATUS_APPROVED = "approved";

	public static final String keyName = "name";
	public static final String keyClientVersion = "client_version";

	public long id;
	public Collection<Item> items;
	public Collection<PropertyValue> properties;
	@SerializedName("created_at")
	public String createdAt;
	@SerializedName("updated_at")
	public String updatedAt;
	public Collection<Discussion> discussions;
	public String comment;
	public Collection<Photo> photos;
	public String status;

	public String getComment() {
		return comment == null ? "" : comment;
	}

	/**
	 * Keys follow insertion order, e.g. photo 12 becomes "Фото #12". Photos that share an id keep
	 * the last url. photos must not be null, since the loop iterates it.
	 */
	Map<String, String> getPhotos() {
		Map<String, String> photosMap = new LinkedHashMap<>();
		for (Photo photo : photos) {
			photosMap.put(String.format(Locale.getDefault(), "Фото #%d", photo.id), photo.url);
		}
		return photosMap;
	}

	/**
	 * Разибарет шаблон конкретной заявки в зависимости от типа и действия её элементов<br/>
	 * - Создание магазина (store_create)<br/>
	 * - Редактирование магазина (store_update)<br/>
	 * - Создание клиента (client_create)<br/>
	 * - Редактирование клиента (client_update)<br/>
	 */
	public Ticket fromJson(Property[] properties) {
		Ticket ticket = null;
		CreateClientTicket createClientTicket = null;

		// First pass over client items: an "update" item returns an EditClientTicket at once, and
		// a "create" item becomes the ticket that store creations are attached to.
		for (Item item : items) {
			if (item.type.equalsIgnoreCase("client")) {
				if (item.action.equalsIgnoreCase("create")) {
					createClientTicket = new CreateClientTicket(item.id, properties, item.propertyValues, getPhotos(), getComment());
					ticket = createClientTicket;
				}
				if (item.action.equalsIgnoreCase("update")) {
					ticket = new EditClientTicket(item.id, properties, item.propertyValues, getPhotos(), getComment());
					return ticket;
				}
			}
		}

		// Second pass, over store items only.
		for (Item item : items) {
			if (!item.type.equalsIgnoreCase(AutomaticaStoreJson.CODE_NAME)) {
				continue;
			}

			if (item.action.equalsIgnoreCase("create")) {
				if (ticket == null) {
					// blockingFirst() has no default, so a ticket without an "info" item throws
					// NoSuchElementException here.
					Item infoItem = Observable.fromIterable(items)
							.filter(item1 -> item1.action.equalsIgnoreCase("info"))
							.blockingFirst();
					// Info values come first, then the store's own values.
					Collection<PropertyValue> propertyValues = new ArrayList<>(infoItem.propertyValues);
					propertyValues.addAll(item.propertyValues);
					ticket = new CreateStoreTicket(item.id, infoItem.id, properties, propertyValues);
					return ticket;
				} else {
					// With a client creation present, each store creation joins that ticket's
					// store list and the loop goes on.
					CreateStore createStore = new CreateStore(item.id, properties, item.propertyValues);
					createClientTicket.getStores().add(createStore);
				}
			}

			// A store "update" replaces any earlier result with an EditStoreTicket built from the
			// info values followed by the store's values, and ends the loop.
			if (item.action.equalsIgnoreCase("update")) {
				Item infoItem = Observable.fromIterable(items)
						.filter(item1 -> item1.action.equalsIgnoreCase("info"))
						.blockingFirst();
				Collection<PropertyValue> propertyValues = new ArrayList<>(infoItem.propertyValues);
				propertyValues.addAll(item.propertyValues);
				ticket = new EditStoreTicket(item.id, infoItem.id, properties, propertyValues);
				break;
			}
		}
		// Null when no client or store item matched.
		return ticket;
	}
}
