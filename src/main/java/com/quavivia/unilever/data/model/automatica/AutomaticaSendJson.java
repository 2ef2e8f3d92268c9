/*
 * Builds the request body sent for a client or store ticket: an operator number plus a TicketJson
 * holding the comment, photos, ticket-level values and one ItemJson per entity. Each constructor
 * picks the operator for its kind of ticket, and TicketJson then copies the fields entity by
 * entity. toJson serializes the body with a custom serializer for ItemJson. fromDraftJson turns a
 * saved copy of the body back into a Ticket.
 */
package com.quavivia.unilever.data.model.automatica;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AutomaticaSendJson {
	private int operator;
	private TicketJson ticket;

	public AutomaticaSendJson(EditClientTicket editClientTicket) {
		// An empty delay counts as 0 days; text that is not a whole number makes parseLong throw
		// NumberFormatException.
		long paymentDelay = editClientTicket.getDelayDays().isEmpty() ? 0 : Long.parseLong(editClientTicket.getDelayDays());
		operator = editClientTicket.calculateOperator(paymentDelay);
		ticket = new TicketJson(editClientTicket);
	}

	public AutomaticaSendJson(EditStoreTicket editStoreTicket) {
		initStoreOperator(editStoreTicket.getInitialSetupType(), editStoreTicket.getSetupType());
		ticket = new TicketJson(editStoreTicket);
	}

	public AutomaticaSendJson(CreateStoreTicket createStoreTicket) {
		// Creating a store always uses operator 1.
		operator = 1;
		ticket = new TicketJson(createStoreTicket);
	}

	public AutomaticaSendJson(CreateClientTicket createClientTicket) {
		long paymentDelay = createClientTicket.getDelayDays().isEmpty() ? 0 : Long.parseLong(createClientTicket.getDelayDays());
		operator = createClientTicket.calculateOperator(paymentDelay);
		ticket = new TicketJson(createClientTicket);
	}

	private void initStoreOperator(String initialSetupType, String currentSetupType) {
		// Operator is 1 when there was no initial setup type or it is unchanged ignoring case, and
		// 0 when it changed. For example, initial "A" and current "B" give 0. currentSetupType
		// must not be null once an initial type is set.
		if (initialSetupType == null || initialSetupType.isEmpty() || currentSetupType.equalsIgnoreCase(initialSetupType)) {
			operator = 1;
		} else {
			operator = 0;
		}
	}

	public int getOperator() {
		return operator;
	}

	public TicketJson getTicket() {
		return ticket;
	}

	public String toJson() {
		GsonBuilder builder = new GsonBuilder();
		// ItemJson goes through SerializerForItemJson instead of Gson's default field mapping.
		builder.registerTypeAdapter(TicketJson.ItemJson.class, new SerializerForItemJson());
		return builder.create().toJson(this);
	}

	/**
	 * Создает объект черновика заявки из текущего объекта.
	 */
	public Ticket fromDraftJson(Property[] properties) {

		CreateClientTicket clientTicket = null;
		List<CreateStore> stores = new ArrayList<>();

		// A client "update" returns an EditClientTicket at once, with id 0, and a store "update"
		// returns an EditStoreTicket at once. Client and store "create" items are gathered and
		// combined after the loop.
		for (TicketJson.ItemJson item : getTicket().getItems()) {
			if (item.type.equalsIgnoreCase("client")) {
				if (item.action.equalsIgnoreCase("create")) {
					// A later client "create" item replaces an earlier one.
					clientTicket = new CreateClientTicket(properties, item.properties, this.ticket.photos, this.ticket.comment, item.isIp);
				}
				if (item.action.equalsIgnoreCase("update")) {
					return new EditClientTicket(0, properties, item.properties, this.ticket.photos, this.ticket.comment);
				}
			}

			if (item.type.equalsIgnoreCase(AutomaticaStoreJson.CODE_NAME)) {
				if (item.action.equalsIgnoreCase("create")) {
					CreateStore createStore = new CreateStore(properties, item.properties);
					stores.add(createStore);
				}

				if (item.action.equalsIgnoreCase("update")) {
					return new EditStoreTicket(properties, item.properties, item.initialSetupType);
				}
			}
		}

		// Store creations are kept only if a client creation was found; otherwise the result is
		// null.
		if (clientTicket != null) {
			clientTicket.getStores().addAll(stores);
			return clientTicket;
		}

		return null;
	}


	public static class TicketJson {
		private String comment;
		private Map<String, String> photos;
		private Collection<PropertyValue> properties;
		private Collection<String> urls;
		private Collection<ItemJson> items;

		TicketJson(EditClientTicket editClientTicket) {
			comment = editClientTicket.comment;
			photos = editClientTicket.photos;
			// urls is the values view of photos, so it follows later changes to that map.
			urls = photos.values();
			items = new ArrayList<>();
			items.add(new ItemJson(editClientTicket));

			setTicketPropertyValues(editClientTicket);
		}

		TicketJson(EditStoreTicket editStoreTicket) {
			comment = editStoreTicket.comment;
			urls = new ArrayList<>();
			items = new ArrayList<>();
			// A store ticket sends two items: first a "client" item with action "info" carrying
			// client info properties, then the store item itself.
			ItemJson itemInfo = new ItemJson(editStoreTicket.getInfoId(), "info", editStoreTicket);
			items.add(itemInfo);
			ItemJson itemMain = new ItemJson(editStoreTicket, editStoreTicket.getInitialSetupType());
			items.add(itemMain);
			setTicketPropertyValues(editStoreTicket);
		}

		TicketJson(CreateStoreTicket createStoreTicket) {
			comment = createStoreTicket.comment;
			urls = new ArrayList<>();
			items = new ArrayList<>();
			ItemJson itemInfo = new ItemJson(createStoreTicket.getInfoId(), "info", createStoreTicket);
			items.add(itemInfo);
			ItemJson itemMain = new ItemJson(createStoreTicket);
			items.add(itemMain);
			setTicketPropertyValues(createStoreTicket);
		}

		TicketJson(CreateClientTicket createClientTicket) {
			comment = createClientTicket.comment;
			photos = createClientTicket.photos;
			urls = photos.values();
			items = new ArrayList<>();
			// The client item comes first, then one item for each store to create.
			ItemJson itemClient = new ItemJson(createClientTicket, createClientTicket.isIp());
			items.add(itemClient);
			for (CreateStore createStore : createClientTicket.getStores()) {
				ItemJson itemJson = new ItemJson(createStore);
				items.add(itemJson);
			}
			setTicketPropertyValues(createClientTicket);
		}

		public String getComment() {
			return comment;
		}

		public Collection<String> getUrls() {
			return urls;
		}

		public Collection<ItemJson> getItems() {
			return items;
		}

		public Collection<PropertyValue> getProperties() {
			return properties;
		}

		/**
		 * Only properties of the ticket entity are sent. The name is replaced by the client's
		 * "name" or the store's name, and the client version always becomes "55". An empty value
		 * is sent as "" only for info properties and is dropped otherwise.
		 */
		private void setTicketPropertyValues(Ticket ticket) {
			properties = new ArrayList<>();
			for (Field field : ticket.getFields()) {
				Property property = field.property;

				if (!property.entity.equalsIgnoreCase(AutomaticaTicketJson.CODE_NAME)) {
					continue;
				}
				String value = field.value;

				if (property.codeName.equalsIgnoreCase(AutomaticaTicketJson.keyName)) {
					if (ticket instanceof ClientTicket) {
						value = ticket.getValue("name");
					}
					if (ticket instanceof StoreTicket) {
						value = ticket.getValue(AutomaticaStoreJson.keyName);
					}
				}

				if (property.codeName.equalsIgnoreCase(AutomaticaTicketJson.keyClientVersion)) {
					value = String.format(Locale.US, "%d", 55);
				}

				if (value == null || value.isEmpty()) {
					if (property.info) {
						properties.add(new PropertyValue(property.id, ""));
					}
				} else {
					properties.add(new PropertyValue(property.id, value));
				}
			}
		}

		public static class ItemJson {
			private long id;
			private String type;
			private String action;
			private boolean isIp;
			private String initialSetupType;
			private Collection<PropertyValue> properties;

			/**
			 * Copies only fields whose entity matches the form's own code name. An empty value is
			 * kept as "" only for info or user-editable properties.
			 */
			ItemJson(FormEntity formEntity) {
				id = formEntity.getId();
				type = formEntity.codeName();
				action = formEntity.getAction();

				if (properties == null) {
					properties = new ArrayList<>();
				}

				for (Field field : formEntity.getFields()) {
					Property property = field.property;
					if (!property.entity.equalsIgnoreCase(type)) {
						continue;
					}
					String value = field.value;

					// Категория оплаты вычисляется из типа оплаты и отсрочки
					if (type.equalsIgnoreCase("client") && property.codeName.equals("payment_category")) {
						String paymentType = formEntity.getValue("payment_type");
						if (paymentType.equalsIgnoreCase("140")) {
							value = "143";
						} else if (paymentType.equalsIgnoreCase("139")) {
							String paymentDelay = formEntity.getValue("delay_days");
							// An empty delay counts as zero days.
							if (paymentDelay.isEmpty() || paymentDelay.equalsIgnoreCase("0")) {
								value = "145";
							} else {
								value = "144";
							}
						}
					}

					if (value == null || value.isEmpty()) {
						if (property.info || property.userCanEdit) {
							properties.add(new PropertyValue(property.id, ""));
						}
					} else {
						properties.add(new PropertyValue(property.id, value));
					}
				}
			}

			ItemJson(FormEntity formEntity, boolean isIp) {
				this(formEntity);
				this.isIp = isIp;
			}

			ItemJson(FormEntity formEntity, String initialSetupType) {
				this(formEntity);
				this.initialSetupType = initialSetupType;
			}

			/**
			 * Builds the info item for store tickets. Its type is "client" with the given action,
			 * and it holds only client properties flagged info, each sent even when empty.
			 */
			ItemJson(long id, String action, StoreTicket storeTicket) {
				this.id = id;
				type = "client";
				this.action = action;

				if (properties == null) {
					properties = new ArrayList<>();
				}

				for (Field field : storeTicket.getFields()) {
					Property property = field.property;
					if (!property.entity.equalsIgnoreCase(type) || !property.info) {
						continue;
					}
					String value = field.value;
					if (value == null || value.isEmpty()) {
						properties.add(new PropertyValue(property.id, ""));
					} else {
						properties.add(new PropertyValue(property.id, value));
					}
				}
			}
		}
	}
}
