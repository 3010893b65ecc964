package controllers

import javax.inject. {Inject, Singleton}

import constants.StationTypeConstants
import dao.rpc.dao.UserDao
import fr.aquasys.daeau.distribution_unit.itf.DistributionUnitDao
import fr.aquasys.daeau.hydrometry.itf.HydrologicalStationDao
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.daeau.pluviometry.itf.PluviometerDao
import fr.aquasys.daeau.production_unit.itf.ProductionUnitDao
import fr.aquasys.daeau.production_unit.model. ProductionUnit
import fr.aquasys.daeau.production_unit.domain.input.ProductionUnitInput
import fr.aquasys.daeau.production_unit.model.ProductionUnitLink
import fr.aquasys.daeau.production_unit.domain.output.ProductionUnitOutput
import fr.aquasys.daeau.quality.itf.QualitometerDao
import fr.aquasys.daeau.station.links.stationlink.StationLinkDao
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json._
import fr.aquasys.daeau.station.links.stationlink.StationLink
import play.api.libs.functional.syntax._
import util.ErrorUtil.getJsonError

/**
  * productionUnit service
  */
@Singleton
class ProductionUnitController @Inject()(productionUnitDao: ProductionUnitDao, pluviometerDao: PluviometerDao,
                                         installationDao: InstallationDao, distributionUnitDao: DistributionUnitDao,
                                         hydrologicalStationDao: HydrologicalStationDao, piezometerDaeau: PiezometerDaeau,
                                         qualitometerDao: QualitometerDao, userDao : UserDao, stationLinkDao : StationLinkDao,
                                         logUtil : LogUtil)
    extends Producer {

  /** Read a message containing the user name and the productionUnit id that the user wants to access */
  val idUserModuleRead : Reads[(Int, String, String)] =
    ((JsPath \ "id").read[Int] and
      (JsPath \ "user").read[String] and
      (JsPath \ "module").read[String]
      ).tupled

  /** Read a message containing the user name and the module */
  val userModuleRead : Reads[(String, String)] =
    ((JsPath \ "user").read[String] and
      (JsPath \ "module").read[String]
      ).tupled

  /**
    * Get the production units the user is allowed to access
    * @param message Json message which contains the user name and the module
    * @return Json array of production units as string, or an error
    */
  def getProductionUnits(message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate[(String, String)](userModuleRead).fold(
      error => {
        logUtil.error("Error validate Json to get all production units :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      read => {
        val validateUser = read._1
        val module = read._2
        val allowStations = userDao.getAvailableStation(validateUser, StationTypeConstants.TYPE_STATION_PRODUCTION, module)
        allowStations.length match {
          case 0 =>
            logUtil.info("User " + validateUser + " isn't allow to access production units with allowStation length to 0")
            Json.toJson(Seq.empty[ProductionUnitOutput]).toString()
          case _ =>
            if (allowStations.find( o => o == StationTypeConstants.FORBIDEN).isDefined) {
              logUtil.info("User " + validateUser + " isn't allow to access to production unit")
              Json.toJson(Seq.empty[ProductionUnitOutput]).toString()
            } else if (allowStations.find( o => o == StationTypeConstants.ALL).isDefined) {
              logUtil.info("User " + validateUser + " is allow to access to all production unit")
              Json.toJson(productionUnitDao.getAll).toString()
            } else {
              val ids = allowStations.map(_.toInt)
              logUtil.info("User " + validateUser + " is allow to access to specific production units with length : " + ids.length)
              Json.toJson(productionUnitDao.getAll(ids)).toString()
            }
        }
      }
    )
  }

  /**
    * Get all production unit codes
    * @param message unused
    * @return Json array of the codes as string
    */
  def getAllCodes(message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    Json.toJson(productionUnitDao.getAllCodes).toString()
  }

  /**
    * Get production unit with specific id
    * @param message Json message which contains production unit id, user name and module
    * @return
    */
  def getProductionUnitWithId(message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate[(Int, String, String)](idUserModuleRead).fold(
      error => {
        logUtil.error("Can't get distribution unit :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      read => {
        val productionUnitId = read._1
        val validateUser = read._2
        val module = read._3
        val allowStations = userDao.getAvailableStation(validateUser, StationTypeConstants.TYPE_STATION_PRODUCTION, module)
        allowStations.length match {
          case 0 =>
            logUtil.info("User " + validateUser + " isn't allow to access to production unit with id " + productionUnitId + " with allowStation length to 0")
            Json.obj("error" -> 403).toString()
          case _ =>
            if (allowStations.find( o => o == StationTypeConstants.FORBIDEN).isDefined) {
              logUtil.info("User " + validateUser + " isn't allow to access to production unit with id " + productionUnitId)
              Json.obj("error" -> 403).toString()
            } else if (allowStations.find( o => o == StationTypeConstants.ALL).isDefined) {
              logUtil.info("User " + validateUser + " is allow to access to all production unit with all access right")
              getProductionUnit(productionUnitId)
            } else {
              if (!allowStations.contains(productionUnitId.toString())) {
                logUtil.info("User " + validateUser + " is not allow to access to specific production unit with id " + productionUnitId + " on allowStations table")
                Json.obj("error" -> 403).toString()
              } else {
                logUtil.info("User " + validateUser + " is allow to access to specific production unit with id " + productionUnitId)
                getProductionUnit(productionUnitId)
              }
            }
        }
      }
    )
  }

  /**
    * Return the product unit with the given id
    * @param id the production unit id to search
    * @return Json object as string, either with the production unit with the given or an error
    */
  def getProductionUnit(id : Int) : String = productionUnitDao.get(id) match {
      case None => Json.obj("error" -> 404).toString()
      case Some(productionUnit) => Json.toJson(productionUnit).toString()
    }

  /**
    * Create productionUnit
    * @param message Json production unit
    * @return map of string and long which contains created productionUnit id
    */
  def createProductionUnit (message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate[ProductionUnitInput].fold(
      error =>
        getJsonError(logUtil, "Can't validate productionUnit object from json input : " + error),
      productionUnitInput => {
        val (result, id) = productionUnitDao.insert(productionUnitInput)
        Json.obj("update" -> 0, "insert" -> result, "delete" -> 0, "id" -> id).toString}
    )
  }

  /**
    * Update productionUnit
    * @param message Json production unit
    * @return map of string and long which contains the number of updated rows
    */
  def updateProductionUnit (message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate[ProductionUnitInput].fold(
      error =>
        getJsonError(logUtil, "Can't validate productionUnit object from json input : " + error)
      ,
      productionUnitInput =>
        Json.obj(
          "update" -> productionUnitDao.update(productionUnitInput, productionUnitInput.id.get),
          "insert" -> 0, "delete" -> 0).toString()
    )
  }

  /**
    * Delete productionUnit
    * @param message Json message which contains the production unit id
    * @return map of string and long which contains 1 if deletion succeed, 0 otherwise
    */
  def deleteProductionUnit (message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate[Int](ProductionUnit.idRead).fold(
      error =>
        getJsonError(logUtil, "Can't get id from json input."),
      id =>
        Json.obj(
          "update" -> 0, "insert" -> 0,
          "delete" -> productionUnitDao.delete(id)
        ).toString
    )
  }

  /**
    * Get associated site to production unit
    * @param message json including production unit id
    * @return A json Array of station links
    */
  def getProductionUnitAssociatedSite (message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {

    message.validate(ProductionUnitOutput.associationsRead).fold(
      error => {
        logUtil.error("Can't get production unit :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      read => {
        val id = read._1
        val validateUser = read._2
        val module = read._3
        val allowStations = userDao.getAvailableStation(validateUser, StationTypeConstants.TYPE_STATION_PRODUCTION, module)

        if (allowStations.contains(StationTypeConstants.FORBIDEN) ||
          !allowStations.contains(StationTypeConstants.ALL) && !allowStations.contains(id.toString)) {
          Json.obj("error" -> 403).toString()
        } else productionUnitDao.get(id) match {
          case None => Json.obj("error" -> 404).toString()
          case Some(productionUnit) => Json.toJson(stationLinkDao.get(productionUnit.code.getOrElse(""), 5L)).toString()
        }
    })
  }

  def getPiezometerCodes(allowStationCodes : Seq[String], validateUser : String) : Seq[String] = {
    allowStationCodes.map(o => piezometerDaeau.find(o.toInt)).map(x => x.get.name.get)
  }

  def getQualitometerCodes(allowStationCodes : Seq[String], validateUser : String) : Seq[String] = {
    allowStationCodes.map(o => qualitometerDao.get(o.toInt)).map(x => x.get.name.get)
  }

  def emptyFunction(allowStationCodes : Seq[String], validateUser : String) : Seq[String] = Seq.empty

  def getAllowLinkStation(listOfLinkedStation: Seq[StationLink], allowSiteCodes: Seq[String], validateUser: String, getStationCodeFunction: (Seq[String], String) => Seq[String]):  Seq[StationLink] = {
    allowSiteCodes.length match {
      case 0 => Seq.empty
      case _ =>
        if (allowSiteCodes.find( o => o == StationTypeConstants.FORBIDEN).isDefined)
          Seq.empty
        else {
          if (allowSiteCodes.find( o => o == StationTypeConstants.ALL).isDefined)
            listOfLinkedStation
          else {
            val listOfCodes = getStationCodeFunction(allowSiteCodes, validateUser)
            listOfLinkedStation.filter(linkStation => listOfCodes.contains(linkStation.stationLinkedCode))
          }
        }
    }
  }

  def getProdUnitLinks(message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {

    message.validate[Int](fr.aquasys.utils.CommonReadUtil.idReads).fold(
      error => {
        logUtil.error("Can't get production unit id :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      id => Json.toJson(productionUnitDao.getProdUnitLinks(id)).toString
    )
  }

  /** Read a message containing the production unit id, the user name, the list of links to add and the list of links to delete */
  val associationUpdateRead : Reads[(Int, String, Option[Seq[ProductionUnitLink]], Option[Seq[ProductionUnitLink]])] =
    ((JsPath \ "id").read[Int] and
      (JsPath \ "user").read[String] and
      (JsPath \ "addedLinks").readNullable[Seq[ProductionUnitLink]] and
      (JsPath \ "deletedLinks").readNullable[Seq[ProductionUnitLink]]).tupled

  /**
    * Update links between a production unit and observation station
    * @param message  A json object containing the production unit id, the user name, the added links and the deleted links
    * @return The result of the update as json
    */
  def updateProdUnitLinks(message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {

    message.validate[(Int, String, Option[Seq[ProductionUnitLink]], Option[Seq[ProductionUnitLink]])](associationUpdateRead).fold(
      error => {
        logUtil.error("Can't get production unit id :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      read => {
        val id = read._1
        val user = read._2
        val addedLinks = read._3
        val deletedLinks = read._4

        Json.toJson(productionUnitDao.updateProdUnitLinks(id, user, addedLinks, deletedLinks)).toString
      }
    )

  }
}
