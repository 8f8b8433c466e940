/*
 * Turns a scanned text into a Customer holding exactly one contact. parse picks the format by
 * prefix and feeds each key/value pair to apply, which maps vCard properties onto the customer or
 * the contact. MECARD fields are split on semicolons not escaped by a backslash, and unescape runs
 * on each value. Anything without a known prefix is kept whole as the contact's note.
 */
package com.garsadex.pocket.uin.common;

import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.pojo.Customer.CusContact;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a scanned business-card code into a customer with one contact. Reads vCard
 * ("BEGIN:VCARD", one property a line) and MECARD ("MECARD:N:..;TEL:..;;"); any other text
 * becomes the contact's note. ORG gives the customer name, ADR its address.
 */
public class ScanCustomerParser {

	public static Customer parse(String code) {
		Customer customer = new Customer();
		CusContact contact = new CusContact();
		// Surrounding whitespace is removed before the prefix checks; a null code throws here.
		String text = code.trim();
		// The check ignores case; 7 is the length of "MECARD:".
		if (text.regionMatches(true, 0, "MECARD:", 0, 7)) {
			// The empty field left by the closing ";;" fails the colon test below and is skipped.
			for (String field : splitUnescaped(text.substring(7), ';')) {
				int colon = field.indexOf(':');
				if (colon > 0) {
					apply(customer, contact, field.substring(0, colon), field.substring(colon + 1));
				}
			}
		} else if (text.regionMatches(true, 0, "BEGIN:VCARD", 0, 11)) {
			// Lines such as BEGIN and END also reach apply but match no property and are ignored.
			for (String line : text.split("\\r?\\n")) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					apply(customer, contact, line.substring(0, colon), line.substring(colon + 1));
				}
			}
		} else {
			contact.note = text;
		}
		customer.contacts = new ArrayList<CusContact>();
		customer.contacts.add(contact);
		return customer;
	}

	/**
	 * key is the property with its parameters, e.g. "TEL;TYPE=CELL".
	 */
	private static void apply(Customer customer, CusContact contact, String key, String rawValue) {
		// name drops the parameters, while params keeps the whole upper-cased key: "TEL;TYPE=CELL"
		// gives name TEL and params containing CELL.
		String[] parts = key.toUpperCase().split(";");
		String name = parts[0];
		String params = key.toUpperCase();
		String value = unescape(rawValue).trim();
		// Empty values never set or add anything.
		if (value.length() == 0) {
			return;
		}
		if ("FN".equals(name)) {
			contact.name = value;
		} else if ("N".equals(name)) {
			// FN wins: N fills the name only when nothing has set it yet, and an FN after N
			// replaces it.
			if (contact.name == null) {
				// "family;given;..." in vCard, "family,given" in MECARD
				String[] n = value.split("[;,]");
				StringBuilder sb = new StringBuilder();
				for (String s : n) {
					sb.append(s.trim());
				}
				// Parts are joined without spaces: "Wang;Wei;;;" splits to Wang and Wei, since
				// split drops trailing empties, and gives "WangWei".
				contact.name = sb.toString();
			}
		} else if ("ORG".equals(name)) {
			// "Acme;Sales" becomes "Acme Sales".
			customer.name = value.replace(';', ' ').trim();
		} else if ("ADR".equals(name)) {
			StringBuilder sb = new StringBuilder();
			for (String s : value.split("[;,]")) {
				sb.append(s.trim());
			}
			customer.addr = sb.toString();
		} else if ("TITLE".equals(name)) {
			contact.titles = add(contact.titles, value);
		} else if ("EMAIL".equals(name)) {
			contact.emails = add(contact.emails, value);
		} else if ("NOTE".equals(name)) {
			contact.note = value;
		} else if ("X-QQ".equals(name) || "QQ".equals(name)) {
			contact.qqs = add(contact.qqs, value);
		} else if ("TEL".equals(name)) {
			if (params.contains("FAX")) {
				contact.faxes = add(contact.faxes, value);
			} else if (params.contains("CELL") || (!params.contains("WORK") && !params.contains("HOME") && isMobile(value))) {
				contact.mobiles = add(contact.mobiles, value);
			} else {
				contact.phones = add(contact.phones, value);
			}
		}
	}

	/**
	 * Mainland mobile numbers: 11 digits starting with 1, optionally after +86.
	 */
	private static boolean isMobile(String number) {
		String digits = number.replaceAll("[^0-9]", "");
		// For "+86 139 1234 5678" the digits are 8613912345678, 13 long, so 86 is stripped and 11
		// digits starting with 1 remain.
		if (digits.startsWith("86") && digits.length() == 13) {
			digits = digits.substring(2);
		}
		return digits.length() == 11 && digits.charAt(0) == '1';
	}

	private static List<String> add(List<String> list, String value) {
		if (list == null) {
			list = new ArrayList<String>();
		}
		list.add(value);
		return list;
	}

	private static List<String> splitUnescaped(String s, char sep) {
		List<String> out = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A backslash is kept together with the next character so an escaped separator does
			// not split; unescape removes the backslash later.
			if (c == '\\' && i + 1 < s.length()) {
				sb.append(c).append(s.charAt(++i));
			} else if (c == sep) {
				out.add(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		// A trailing empty segment is not added.
		if (sb.length() > 0) {
			out.add(sb.toString());
		}
		return out;
	}

	private static String unescape(String s) {
		return s.replace("\\n", "\n").replace("\\N", "\n").replace("\\;", ";").replace("\\,", ",")
				.replace("\\:", ":").replace("\\\\", "\\");
	}
}
