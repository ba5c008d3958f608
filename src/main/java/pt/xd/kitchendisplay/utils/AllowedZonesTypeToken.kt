/*
 * Gson type token for reading allowed zones as a list of Int–Boolean pairs.
 */
package pt.xd.kitchendisplay.utils

import com.google.gson.reflect.TypeToken

public class AllowedZonesTypeToken : TypeToken<ArrayList<Pair<Int, Boolean>>>()
