/*
 * Tag and attribute names of a list XML document, arranged as nested static classes that mirror
 * the element tree. Under the "root" element, the configuration section holds the option lists for
 * inventory (units, stores, locations) and packing (luggages, locations and a weight-unit flag).
 * The content section holds inventory and packing lists of categories, each containing items with
 * their own attributes. Each nested class exposes its tag as ElementName plus its attribute names.
 * Names shared by several elements, such as the item tag, the name attribute and the l_sicid
 * server id, are taken from CommonXmlFormatConstants, so changing a value there changes it in
 * every place it is used.
 */
package com.solsazo.services;

public class ListContentXmlFormat {
		public static String ElementName = "root";
		/**
		 * Configuration section holding the option lists that item attributes such as unit, store,
		 * location and luggage draw their values from.
		 */
		public static class ConfigurationElement{
			public static String ElementName = "configuration";
			
			/**
			 * Each inventory option list is a container element of "item" children carrying a name
			 * attribute.
			 */
			public static class Inventory{
				public static class UnitsElement{
					public static String ElementName= "unitList";
					public static class ItemElement{
						public static String ElementName="item";
						public static String NameAttribute = CommonXmlFormatConstants.NameAttribute;
					}
					
				}
				public static class StoredsElement{
					public static String ElementName= "storeList";
					public static class ItemElement{
						/**
						 * This item class exposes its tag as ElemName, not ElementName, so code
						 * reading it must use that field name.
						 */
						public static String ElemName="item";
						public static String NameAttribute = CommonXmlFormatConstants.NameAttribute;
					}
				}
				
				public static class LocationsElement{
					public static String ElementName= "locationList";
					public static class ItemElement{
						public static String ElementName="item";
						public static String NameAttribute = CommonXmlFormatConstants.NameAttribute;
					}
				}
				
				
			}
			
			/**
			 * Packing options: luggage names, location names and a weight-unit element.
			 */
			public static class Packing{
				
				public static class LuggagesElement{
					public static String ElementName= "luggages";
					
					public static class LuggageElement{
						public static String ElementName= "luggage";
						public static String NameAttribute = CommonXmlFormatConstants.NameAttribute;
					}
				}
				
				public static class LocationsElement{
					public static String ElementName= "locations";
					public static class LocationElement{
						public static String ElementName= "location";
						public static String NameAttribute = CommonXmlFormatConstants.NameAttribute;
					}
				}
				
				/**
				 * Declares only a tag name, with no attributes.
				 */
				public static class IsweightinpoundElement{
					public static String ElementName= "isweightinpound";					
				}
				
			}
			
			
		}
			
			/**
			 * Content is nested directly in ListContentXmlFormat beside ConfigurationElement, not
			 * inside it, despite the indentation.
			 */
			public static class Content{
				public static class InventoryElement{
					public static String ElementName = "inventoryList";
					
					public static class CategoryElement{
						public static String ElementName  = CommonXmlFormatConstants.CategoryElement;
						public static String NameAttribute = CommonXmlFormatConstants.NameAttribute;
						/**
						 * Categories and items share the same server id attribute name, l_sicid.
						 */
						public static String ServerIDAttribute = CommonXmlFormatConstants.ServerID;
						public static class ItemElement {
							public static String ElementName  = CommonXmlFormatConstants.ItemElement;
							public static String NameAttribute = CommonXmlFormatConstants.NameAttribute;
							/**
							 * The literal "category" is the same text as the category element
							 * name, but as an attribute it is kept separate from
							 * CommonXmlFormatConstants.
							 */
							public static  String CategoryAttribute = "category";
							public static  String QuantityAttribute = "quantity";
							public static  String MaxQuantityAttribute = "maxQuantity";
							public static  String ShopQuantityAttribute = "shopQuantity";
							public static  String IsCheckedAttribute = "isChecked";
							public static  String LocationAttribute = "location";
							public static  String UnitAttribute = "unit";
							public static  String StoreAttribute = "store";
							public static  String NoteAttribute = "note";
							public static  String ServerIDAttribute = CommonXmlFormatConstants.ServerID;
						}
					}
				}	
				
				public static class PackingElement{
					public static String ElementName = "packingList";
					
					public static class CategoryElement {
						public static String ElementName  = CommonXmlFormatConstants.CategoryElement;
						/**
						 * Written as the literal "name" rather than
						 * CommonXmlFormatConstants.NameAttribute, so it would not follow a change
						 * to that constant.
						 */
						public static String NameAttribute = "name";
						public static String ServerIDAttribute = CommonXmlFormatConstants.ServerID;
						public static class ItemElement {
							public static String ElementName  = CommonXmlFormatConstants.ItemElement;
							public static String NameAttribute = CommonXmlFormatConstants.NameAttribute;
							public static String ServerIDAttribute = CommonXmlFormatConstants.ServerID;
							public static String QuantityAttribute = "quantity";
							public static String CheckedAttribute = "checked";
							public static String LocationAttribute = "location";
							public static String LuggageAttribute = "luggage";
							/**
							 * Three separate weight attributes, for grams, pounds and ounces.
							 */
							public static String WeightInGramsAttribute = "weightInGrams";
							public static String WeightInPoundsAttribute = "weightInPounds";
							public static String WeightInOuncesAttribute = "weightInOunces";
						}
					}
				}
			}
			

}
