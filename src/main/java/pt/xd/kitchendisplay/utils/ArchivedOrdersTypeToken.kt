/*
 * Gson type token for reading the archived kitchen orders list from preferences.
 */
package pt.xd.kitchendisplay.utils

import com.google.gson.reflect.TypeToken
import pt.xd.xdmapi.entities.MobileKitchenOrder

public class ArchivedOrdersTypeToken : TypeToken<ArrayList<MobileKitchenOrder>>()
