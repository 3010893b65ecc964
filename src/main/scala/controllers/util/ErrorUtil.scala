package controllers.util

import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.Json

/** Answers of the handlers to invalid input */
object ErrorUtil {

  /**
    * Log the error and answer a bad request
    * @param logUtil the log
    * @param message the error
    * @return Json object as string with error 400
    */
  def getJsonError(logUtil: LogUtil, message: String): String = {
    logUtil.error(message)
    Json.obj("error" -> 400).toString()
  }
}
