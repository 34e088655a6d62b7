package com.corundumstudio.socketio.listener;

import com.corundumstudio.socketio.SocketIOClient;

import io.netty.channel.ChannelHandlerContext;

import java.util.List;

/**
 * The interface Exception listener.
 */
public interface ExceptionListener {

  /**
   * On event exception.
   *
   * @param e    the e
   * @param args the args
   * @param client the client
   */
  void onEventException(Exception e, List<Object> args, SocketIOClient client);

  /**
   * On disconnect exception.
   *
   * @param e    the e
   * @param client the client
   */
  void onDisconnectException(Exception e, SocketIOClient client);

  /**
   * On connect exception.
   *
   * @param e    the e
   * @param client the client
   */
  void onConnectException(Exception e, SocketIOClient client);

  /**
   * On ping exception.
   *
   * @param e    the e
   * @param client the client
   */
  @Deprecated
  void onPingException(Exception e, SocketIOClient client);

  /**
   * On pong exception.
   *
   * @param e    the e
   * @param client the client
   */
  void onPongException(Exception e, SocketIOClient client);

  /**
   * Exception caught boolean.
   *
   * @param ctx   the ctx
   * @param e the throwable error
   * @return the boolean
   * @throws Exception the exception
   */
  boolean exceptionCaught(ChannelHandlerContext ctx, Throwable e) throws Exception;

  /**
   * Called when an exception occurred during the authorisation step.
   */
  void onAuthException(Throwable exception, SocketIOClient client);

}
