import com.rabbitmq.client.{RpcClient, RpcClientParams}
import org.junit.Assert.assertEquals
import org.junit.Test
import play.api.libs.json.Json

class MainTest {

  /** The service started as Main starts it answers a message sent through the broker with its handler's answer */
  @Test def aMessageToAHandlerQueueGetsTheHandlerAnswer(): Unit = {
    val database = Main.database()
    database.setAutoCommit(false)
    val broker = Main.broker()
    try {
      Main.serve(Main.controller(database), broker)
      val client = new RpcClient(new RpcClientParams().channel(broker.createChannel()).exchange("")
        .routingKey("createProductionUnit").timeout(10000))
      assertEquals(1, (Json.parse(client.stringCall("""{"code":"A"}""")) \ "insert").as[Int])
    } finally {
      broker.close()
      database.rollback()
      database.close()
    }
  }
}
