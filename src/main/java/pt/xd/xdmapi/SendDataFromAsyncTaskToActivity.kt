package pt.xd.xdmapi

import pt.xd.xdmapi.entities.BoardInfo
import pt.xd.xdmapi.entities.MobileException

/**
 * Implemented by the screens that start a socket task; the task hands its result over through it
 */
interface SendDataFromAsyncTaskToActivity {
    fun transferList(list: ArrayList<Any>)
    fun transferInt(int: Int)
    fun transferException(exception: MobileException)
    fun transferBoardInfo(boardInfo: BoardInfo?)
}
