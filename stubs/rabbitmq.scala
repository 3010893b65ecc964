// Stand-in for the maker's RabbitMQ library, which can't be had here: only what this service uses.
package fr.aquasys.rabbitmq.api {

  /** A service whose handlers answer RPC messages; Main serves them */
  trait Producer
}

package fr.aquasys.rabbitmq.util {

  /** Logs to the console */
  class LogUtil {
    def info(message: String): Unit = println("[info] " + message)
    def error(message: String): Unit = Console.err.println("[error] " + message)
  }
}
