package pt.xd.kitchendisplay.entities

import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Merges the order contents from the array by merging the repeated order contents into a single order content with the quantity summed.
 */
public fun groupSimilar(list: ArrayList<MobileKitchenOrderContent>) = with(list) {

    for (i in size - 1 downTo 0) {
        val mkoc = get(i)

        //only top-level contents are merged
        if (mkoc.parentId == 0) {

            //skip if it has children
            var hasChildren = false
            for (j in i until size) {
                val child = get(j)
                if (child.parentId == mkoc.id) {
                    hasChildren = true
                    break
                }
            }

            if (!hasChildren) {

                var j = i
                while (j < size) {

                    val similar = get(j)
                    if (similar.parentId == 0) {

                        if (mkoc.id != similar.id &&  mkoc.itemKeyId!=null && mkoc.itemKeyId == similar.itemKeyId) {
                            
                            //now check if the similar has children
                            var similarHasChildren = false
                            for (k in j until size) {
                                val similarChild = get(k)
                                if (similarChild.parentId == similar.id) {
                                    similarHasChildren = true
                                    break
                                }
                            }
                            if (!similarHasChildren) {

                                //increase the quantity
                                mkoc.quantity += similar.quantity
                                mkoc.guid += ";" + similar.guid

                                //remove the similar
                                removeAt(j)
                                j--
                            }
                        }
                    }
                    j++
                }
            }
        }
    }
}

public fun ArrayList<MobileKitchenOrderContent>.cloneManually(): ArrayList<MobileKitchenOrderContent> {
    val newList = ArrayList<MobileKitchenOrderContent>()

    for (i in 0 until size) {
        val source = get(i)
        newList.add(source.clone())
    }

    return newList
}
