/*
 * Gson type token for deserializing the allowed-printers list of Boolean flags.
 */
package pt.xd.kitchendisplay.utils

import com.google.gson.reflect.TypeToken

public class AllowedPrintersTypeToken : TypeToken<ArrayList<Boolean>>()
