/*
 * Wraps a native audio-stream and remote-control manager in a Java object, converting between the
 * integer codes the native layer uses and the public enums callers use. The static initializer
 * loads the native library. The constructor then sets up the object's native data and registers
 * audio and remote-control callbacks, keeping their IDs in fields until dispose or finalize
 * releases them. Public methods pick a stream type from serverType, fold enums and flag sets into
 * codes, call a native method and turn its result back into enums or objects. The protected event
 * methods take six address bytes and integer codes, drop audio events for the other stream type,
 * and hand translated values to the EventCallback, printing any exception it throws.
 * AudioSinkManager sends pass-through commands and receives data and confirmations, while
 * AudioSourceManager sends data and responses and receives command indications.
 */
package com.pelsatec.bluetopiapm;

import java.util.EnumSet;

public abstract class AUDM
{
   /**
    * Server type codes passed to the native layer and used by the per-method stream-type switches.
    * Only SOURCE and SINK get an audio registration in the constructor; CONTROLLER and TARGET
    * leave audioStreamType at -1.
    */
   private static final int SERVER_TYPE_SOURCE = 1;
   private static final int SERVER_TYPE_SINK   = 2;
   private static final int SERVER_TYPE_CONTROLLER = 3;
   private static final int SERVER_TYPE_TARGET = 4;

   /**
    * Stream type codes: SNK is 0 and SRC is 1. Events carry one of these, and the audio event
    * methods compare it with audioStreamType to decide whether this instance handles the event.
    */
   private static final int STREAM_TYPE_SNK    = 0;
   private static final int STREAM_TYPE_SRC    = 1;

   /**
    * Stream state codes exchanged with the native layer; on the way in, any value other than
    * STARTED is read as STOPPED.
    */
   private static final int STREAM_STATE_STOPPED = 0;
   private static final int STREAM_STATE_STARTED = 1;

   /**
    * Request kind codes used by connectionRequestResponse and incomingConnectionRequestEvent; on
    * the way in, any code other than the stream code maps to REMOTE_CONTROL.
    */
   private static final int CONNECTION_REQUEST_TYPE_STREAM         = 0;
   private static final int CONNECTION_REQUEST_TYPE_REMOTE_CONTROL = 1;

   /**
    * Values that queryAudioStreamConnectedNative returns for a stream; the query methods treat a
    * negative return as disconnected.
    */
   private static final int AUDIO_STREAM_CONNECTED_STATE_DISCONNECTED = 0;
   private static final int AUDIO_STREAM_CONNECTED_STATE_CONNECTING   = 1;
   private static final int AUDIO_STREAM_CONNECTED_STATE_CONNECTED    = 2;

   /**
    * Status codes shared by the audio and remote-control connection status events; any value
    * outside 0 to 5 falls into FAILURE_UNKNOWN.
    */
   private static final int CONNECTION_STATUS_SUCCESS                 = 0;
   private static final int CONNECTION_STATUS_FAILURE_TIMEOUT         = 1;
   private static final int CONNECTION_STATUS_FAILURE_REFUSED         = 2;
   private static final int CONNECTION_STATUS_FAILURE_SECURITY        = 3;
   private static final int CONNECTION_STATUS_FAILURE_DEVICE_POWER_OFF = 4;
   private static final int CONNECTION_STATUS_FAILURE_UNKNOWN         = 5;

   /**
    * Bits for outgoing connections, OR-ed together in connectAudioStream; setting both gives 0x01
    * | 0x02 = 0x03.
    */
   private static final int CONNECTION_FLAGS_REQUIRE_AUTHENTICATION = 0x01;
   private static final int CONNECTION_FLAGS_REQUIRE_ENCRYPTION     = 0x02;

   /**
    * Bits for incoming connections, OR-ed together in changeIncomingConnectionFlags; authorization
    * plus encryption gives 0x01 | 0x04 = 0x05.
    */
   private static final int INCOMING_CONNECTION_FLAGS_REQUIRE_AUTHORIZATION    = 0x01;
   private static final int INCOMING_CONNECTION_FLAGS_REQUIRE_AUTHENTICATION   = 0x02;
   private static final int INCOMING_CONNECTION_FLAGS_REQUIRE_ENCRYPTION       = 0x04;

   /**
    * Command type codes. The conversions below use explicit switches, not enum ordinals, so
    * reordering RemoteControlCommandType would not change the codes that are sent.
    */
   private static final int AVRCP_CTYPE_CONTROL           = 0x00;
   private static final int AVRCP_CTYPE_STATUS            = 0x01;
   private static final int AVRCP_CTYPE_SPECIFIC_INQUIRY  = 0x02;
   private static final int AVRCP_CTYPE_NOTIFY            = 0x03;
   private static final int AVRCP_CTYPE_GENERAL_INQUIRY   = 0x04;

   /**
    * Subunit type codes; an incoming value outside 0x00 to 0x08 is read as UNIT.
    */
   private static final int AVRCP_SUBUNIT_TYPE_VIDEO_MONITOR   = 0x00;
   private static final int AVRCP_SUBUNIT_TYPE_DISC_RECORDER_PLAYER  = 0x01;
   private static final int AVRCP_SUBUNIT_TYPE_TAPE_RECORDER_PLAYER  = 0x02;
   private static final int AVRCP_SUBUNIT_TYPE_TUNER   = 0x03;
   private static final int AVRCP_SUBUNIT_TYPE_VIDEO_CAMERA   = 0x04;
   private static final int AVRCP_SUBUNIT_TYPE_PANEL   = 0x05;
   private static final int AVRCP_SUBUNIT_TYPE_VENDOR_SPECIFIC   = 0x06;
   private static final int AVRCP_SUBUNIT_TYPE_EXTENDED   = 0x07;
   private static final int AVRCP_SUBUNIT_TYPE_UNIT   = 0x08;

   /**
    * Subunit ID codes; an incoming value outside 0x00 to 0x06 is read as IGNORE.
    */
   private static final int AVRCP_SUBUNIT_ID_INSTANCE_0 = 0x00;
   private static final int AVRCP_SUBUNIT_ID_INSTANCE_1 = 0x01;
   private static final int AVRCP_SUBUNIT_ID_INSTANCE_2 = 0x02;
   private static final int AVRCP_SUBUNIT_ID_INSTANCE_3 = 0x03;
   private static final int AVRCP_SUBUNIT_ID_INSTANCE_4 = 0x04;
   private static final int AVRCP_SUBUNIT_ID_EXTENDED   = 0x05;
   private static final int AVRCP_SUBUNIT_ID_IGNORE     = 0x06;
   
   /**
    * Pass-through operation codes, numbered 0x00 to 0x38 in the same order as
    * RemoteControlPassThroughOperationID, so PLAY is 0x28. An incoming value outside that range is
    * read as VENDOR_UNIQUE.
    */
   private static final int AVRCP_PASS_THROUGH_ID_SELECT            = 0x00;
   private static final int AVRCP_PASS_THROUGH_ID_UP                = 0x01;
   private static final int AVRCP_PASS_THROUGH_ID_DOWN              = 0x02;
   private static final int AVRCP_PASS_THROUGH_ID_LEFT              = 0x03;
   private static final int AVRCP_PASS_THROUGH_ID_RIGHT             = 0x04;
   private static final int AVRCP_PASS_THROUGH_ID_RIGHT_UP          = 0x05;
   private static final int AVRCP_PASS_THROUGH_ID_RIGHT_DOWN        = 0x06;
   private static final int AVRCP_PASS_THROUGH_ID_LEFT_UP           = 0x07;
   private static final int AVRCP_PASS_THROUGH_ID_LEFT_DOWN         = 0x08;
   private static final int AVRCP_PASS_THROUGH_ID_ROOT_MENU         = 0x09;
   private static final int AVRCP_PASS_THROUGH_ID_SETUP_MENU        = 0x0A;
   private static final int AVRCP_PASS_THROUGH_ID_CONTENTS_MENU     = 0x0B;
   private static final int AVRCP_PASS_THROUGH_ID_FAVORITE_MENU     = 0x0C;
   private static final int AVRCP_PASS_THROUGH_ID_EXIT              = 0x0D;
   private static final int AVRCP_PASS_THROUGH_ID_0                 = 0x0E;
   private static final int AVRCP_PASS_THROUGH_ID_1                 = 0x0F;
   private static final int AVRCP_PASS_THROUGH_ID_2                 = 0x10;
   private static final int AVRCP_PASS_THROUGH_ID_3                 = 0x11;
   private static final int AVRCP_PASS_THROUGH_ID_4                 = 0x12;
   private static final int AVRCP_PASS_THROUGH_ID_5                 = 0x13;
   private static final int AVRCP_PASS_THROUGH_ID_6                 = 0x14;
   private static final int AVRCP_PASS_THROUGH_ID_7                 = 0x15;
   private static final int AVRCP_PASS_THROUGH_ID_8                 = 0x16;
   private static final int AVRCP_PASS_THROUGH_ID_9                 = 0x17;
   private static final int AVRCP_PASS_THROUGH_ID_DOT               = 0x18;
   private static final int AVRCP_PASS_THROUGH_ID_ENTER             = 0x19;
   private static final int AVRCP_PASS_THROUGH_ID_CLEAR             = 0x1A;
   private static final int AVRCP_PASS_THROUGH_ID_CHANNEL_UP        = 0x1B;
   private static final int AVRCP_PASS_THROUGH_ID_CHANNEL_DOWN      = 0x1C;
   private static final int AVRCP_PASS_THROUGH_ID_PREVIOUS_CHANNEL  = 0x1D;
   private static final int AVRCP_PASS_THROUGH_ID_SOUND_SELECT      = 0x1E;
   private static final int AVRCP_PASS_THROUGH_ID_INPUT_SELECT      = 0x1F;
   private static final int AVRCP_PASS_THROUGH_ID_DISPLAY_INFORMATION       = 0x20;
   private static final int AVRCP_PASS_THROUGH_ID_HELP              = 0x21;
   private static final int AVRCP_PASS_THROUGH_ID_PAGE_UP           = 0x22;
   private static final int AVRCP_PASS_THROUGH_ID_PAGE_DOWN         = 0x23;
   private static final int AVRCP_PASS_THROUGH_ID_POWER             = 0x24;
   private static final int AVRCP_PASS_THROUGH_ID_VOLUME_UP         = 0x25;
   private static final int AVRCP_PASS_THROUGH_ID_VOLUME_DOWN       = 0x26;
   private static final int AVRCP_PASS_THROUGH_ID_MUTE              = 0x27;
   private static final int AVRCP_PASS_THROUGH_ID_PLAY              = 0x28;
   private static final int AVRCP_PASS_THROUGH_ID_STOP              = 0x29;
   private static final int AVRCP_PASS_THROUGH_ID_PAUSE             = 0x2A;
   private static final int AVRCP_PASS_THROUGH_ID_RECORD            = 0x2B;
   private static final int AVRCP_PASS_THROUGH_ID_REWIND            = 0x2C;
   private static final int AVRCP_PASS_THROUGH_ID_FAST_FORWARD      = 0x2D;
   private static final int AVRCP_PASS_THROUGH_ID_EJECT             = 0x2E;
   private static final int AVRCP_PASS_THROUGH_ID_FORWARD           = 0x2F;
   private static final int AVRCP_PASS_THROUGH_ID_BACKWARD          = 0x30;
   private static final int AVRCP_PASS_THROUGH_ID_ANGLE             = 0x31;
   private static final int AVRCP_PASS_THROUGH_ID_SUBPICTURE        = 0x32;
   private static final int AVRCP_PASS_THROUGH_ID_F1		        = 0x33;
   private static final int AVRCP_PASS_THROUGH_ID_F2		        = 0x34;
   private static final int AVRCP_PASS_THROUGH_ID_F3		        = 0x35;
   private static final int AVRCP_PASS_THROUGH_ID_F4		        = 0x36;
   private static final int AVRCP_PASS_THROUGH_ID_F5		        = 0x37;
   private static final int AVRCP_PASS_THROUGH_ID_VENDOR_UNIQUE     = 0x38;

   /**
    * Response codes. On the way out every enum value has its own code; on the way in, a code
    * outside 0x00 to 0x06 is read as INTERIM.
    */
   private static final int AVRCP_RESPONSE_NOT_IMPLEMENTED       = 0x00;
   private static final int AVRCP_RESPONSE_ACCEPTED              = 0x01;
   private static final int AVRCP_RESPONSE_REJECTED              = 0x02;
   private static final int AVRCP_RESPONSE_IN_TRANSITION         = 0x03;
   private static final int AVRCP_RESPONSE_STABLE                = 0x04;
   private static final int AVRCP_RESPONSE_CHANGED               = 0x05;
   private static final int AVRCP_RESPONSE_INTERIM               = 0x06;

   /**
    * Remote-control disconnect reasons; remoteControlDisconnectedEvent reads any unlisted value,
    * such as 0x05, as TIMEOUT.
    */
   private static final int REMOTE_CONTROL_DISCONNECT_REASON_DISCONNECT = 0x00;
   private static final int REMOTE_CONTROL_DISCONNECT_REASON_LINK_LOSS  = 0x01;
   private static final int REMOTE_CONTROL_DISCONNECT_REASON_TIMEOUT    = 0x02;
   
   private long localData;
   /**
    * Set at the end of dispose; finalize checks it so that an instance already disposed is not
    * cleaned up a second time.
    */
   private boolean disposed;

   /**
    * Stream type this instance listens for: SRC for a source server, SNK for a sink and -1
    * otherwise. The audio event methods drop every event whose type differs from it.
    */
   protected final int audioStreamType;
   /**
    * One of the SERVER_TYPE codes, fixed at construction; the query and change methods derive the
    * stream type they pass to the native layer from it.
    */
   protected final int serverType;
   /**
    * Receiver of every translated event; each event method checks it for null before calling it.
    */
   protected final EventCallback callbackHandler;
   /**
    * Registration ID from the data registration or from the plain event registration, whichever
    * the constructor used. dispose resets it to -1 after unregistering it, and
    * sendEncodedAudioData passes it to the native layer.
    */
   protected int audioCallbackID;
   /**
    * Remote-control registration ID, or -1 when none is held; it is passed to the pass-through
    * send natives and reset by dispose.
    */
   protected int remoteControlCallbackID;
   /**
    * True when audioCallbackID came from registerDataEventCallbackNative, so that dispose calls
    * the matching unregister method.
    */
   protected boolean dataCallbackRegistered;

   public enum AudioStreamType
   {
      SINK,
      SOURCE
   }
   
   /**
    * Kind of incoming request. It is passed to the callback and back into
    * connectionRequestResponse, where AUDIO maps to the stream code and the other value maps to
    * the remote-control code.
    */
   public enum ConnectionRequestType
   {
      AUDIO,
      REMOTE_CONTROL
   }

   /**
    * Result of queryAudioStreamConnected; the native codes 0, 1 and 2 map to these values in
    * order.
    */
   public enum AudioStreamConnectionState
   {
      DISCONNECTED,
      CONNECTING,
      CONNECTED
   }

   public enum AudioStreamState
   {
      STOPPED,
      STARTED
   }

   /**
    * Outcome reported by both the audio and the remote-control connection status events.
    */
   public enum ConnectionStatus
   {
      SUCCESS,
      FAILURE_TIMEOUT,
      FAILURE_REFUSED,
      FAILURE_SECURITY,
      FAILURE_DEVICE_POWER_OFF,
      FAILURE_UNKNOWN
   }
   
   public enum RemoteControlDisconnectReason
   {
	   DISCONNECT,
	   LINK_LOSS,
	   TIMEOUT
   }

   /**
    * Caller-facing form of the outgoing connection bits; connectAudioStream folds an EnumSet of
    * these into one int.
    */
   public enum ConnectionFlags
   {
      REQUIRE_AUTHENTICATION,
      REQUIRE_ENCRYPTION
   }

   /**
    * Caller-facing form of the incoming connection bits; changeIncomingConnectionFlags folds an
    * EnumSet of these into one int.
    */
   public enum IncomingConnectionFlags
   {
      REQUIRE_AUTHORIZATION,
      REQUIRE_AUTHENTICATION,
      REQUIRE_ENCRYPTION
   }

   /**
    * Handler for the audio stream and remote-control events. The event methods call it after
    * translating codes, and they catch and print any Exception it throws, so a failing handler
    * does not end the event method. Events that belong to only one manager type go through the
    * sub-interfaces.
    */
   public static interface EventCallback
   {
      public void incomingConnectionRequestEvent(BluetoothAddress remoteDeviceAddress, ConnectionRequestType connectionType);
      public void audioStreamConnectedEvent(BluetoothAddress remoteDeviceAddress, int MTU, AudioStreamFormat streamFormat);
      public void audioStreamConnectionStatusEvent(ConnectionStatus connectionStatus, int MTU, AudioStreamFormat streamFormat);
      public void audioStreamDisconnectedEvent();
      public void audioStreamStateChangedEvent(AudioStreamState streamState);
      public void changeAudioStreamStateStatusEvent(boolean successful, AudioStreamState streamState);
      public void audioStreamFormatChangedEvent(AudioStreamFormat streamFormat);
      public void changeAudioStreamFormatStatusEvent(boolean successful, AudioStreamFormat streamFormat);
      public void remoteControlConnectedEvent(BluetoothAddress remoteDeviceAddress);
      public void remoteControlDisconnectedEvent(BluetoothAddress remoteDeviceAddress, RemoteControlDisconnectReason reason);
      public void remoteControlConnectionStatusEvent(BluetoothAddress remoteDeviceAddress, ConnectionStatus connectionStatus);
   }
   
   /**
    * Base for outgoing and incoming remote-control commands. The private constructor lets only
    * classes nested in AUDM extend it, and the private type tag tells sendRemoteControlCommand
    * which subclass to cast to. The three public fields are not final, so a caller may change them
    * before sending.
    */
   public static abstract class RemoteControlCommand
   {
	      /**
	       * Type tag for pass-through commands; it is stored in type and compared before the cast
	       * in sendRemoteControlCommand.
	       */
	      static final int REMOTE_CONTROl_COMMAND_TYPE_PASSTHROUGH = 0;
	      
	      private final int type;
	      
		  public RemoteControlCommandType commandType;
		  public RemoteControlSubunitType subunitType;
		  public RemoteControlSubunitID subunitID;
		  
		  private RemoteControlCommand(int type,RemoteControlCommandType command, RemoteControlSubunitType subtype, RemoteControlSubunitID subID) {
			  this.type = type;
			  commandType = command;
			  subunitType = subtype;
			  subunitID=subID;
		  }
		  
   }

   /**
    * Pass-through command: a key named by its operation ID and a pressed or released state, with
    * optional extra bytes.
    */
   public static class RemoteControlPassThroughCommand extends RemoteControlCommand
   {
	      public final RemoteControlPassThroughOperationID operationID;
		  public final RemoteControlPassThroughState stateFlag;
		  /**
		   * Copy of the array given to the constructor, or null; later changes to the caller's
		   * array do not reach it.
		   */
		  public final byte[] operationData;
	      
	      /**
	       * Sends no operation data.
	       */
	      public RemoteControlPassThroughCommand(RemoteControlPassThroughOperationID keyID, RemoteControlPassThroughState keyState)
	      {
	         this(keyID, keyState, null);
	      }
	      
	      /**
	       * Public form for outgoing commands: the command type, subunit type and subunit ID are
	       * fixed at CONTROL, PANEL and INSTANCE_0.
	       */
	      public RemoteControlPassThroughCommand(RemoteControlPassThroughOperationID keyID, RemoteControlPassThroughState keyState, byte[] data){
	    	  super(REMOTE_CONTROl_COMMAND_TYPE_PASSTHROUGH,RemoteControlCommandType.CONTROL,RemoteControlSubunitType.PANEL,RemoteControlSubunitID.INSTANCE_0);
	    	  operationID = keyID;
	    	  stateFlag = keyState;
	    	  operationData = (data != null) ? data.clone() : null;
	      }
	      
	      /**
	       * Package-private form that keeps every header field; the source manager uses it to
	       * rebuild a command received from the remote side.
	       */
	      RemoteControlPassThroughCommand(RemoteControlCommandType commandType, RemoteControlSubunitType subunitType, RemoteControlSubunitID subunitID
	    		  , RemoteControlPassThroughOperationID keyID, RemoteControlPassThroughState keyState, byte[] data)
	      {
	    	  super(REMOTE_CONTROl_COMMAND_TYPE_PASSTHROUGH,commandType,subunitType,subunitID);
	    	  operationID = keyID;
	    	  stateFlag = keyState;
	    	  operationData = (data != null) ? data.clone() : null;
	      }
   }
   
   public static enum RemoteControlCommandType
   {
	   CONTROL,
	   STATUS,
	   SPECIFIC_INQUIRY,
	   NOTIFY,
	   GENERAL_INQUIRY
   }
   
   public static enum RemoteControlSubunitType
   {
	   VIDEO_MONITOR,
	   DISC_RECORDER_PLAYER,
	   TAPE_RECORDER_PLAYER,
	   TUNER,
	   VIDEO_CAMERA,
	   PANEL,
	   VENDOR_SPECIFIC,
	   EXTENDED,
	   UNIT
   }
   
   public static enum RemoteControlSubunitID
   {
	   INSTANCE_0,
	   INSTANCE_1,
	   INSTANCE_2,
	   INSTANCE_3,
	   INSTANCE_4,
	   EXTENDED,
	   IGNORE
   }
   
   public static enum RemoteControlPassThroughOperationID
   {
	   SELECT,
	   UP,
	   DOWN,
	   LEFT,
	   RIGHT,
	   RIGHT_UP,
	   RIGHT_DOWN,
	   LEFT_UP,
	   LEFT_DOWN,
	   ROOT_MENU,
	   SETUP_MENU,
	   CONTENTS_MENU,
	   FAVORITE_MENU,
	   EXIT,
	   NUM_0,
	   NUM_1,
	   NUM_2,
	   NUM_3,
	   NUM_4,
	   NUM_5,
	   NUM_6,
	   NUM_7,
	   NUM_8,
	   NUM_9,
	   DOT,
	   ENTER,
	   CLEAR,
	   CHANNEL_UP,
	   CHANNEL_DOWN,
	   PREVIOUS_CHANNEL,
	   SOUND_SELECT,
	   INPUT_SELECT,
	   DISPLAY_INFORMATION,
	   HELP,
	   PAGE_UP,
	   PAGE_DOWN,
	   POWER,
	   VOLUME_UP,
	   VOLUME_DOWN,
	   MUTE,
	   PLAY,
	   STOP,
	   PAUSE,
	   RECORD,
	   REWIND,
	   FAST_FORWARD,
	   EJECT,
	   FORWARD,
	   BACKWARD,
	   ANGLE,
	   SUBPICTURE,
	   F1,
	   F2,
	   F3,
	   F4,
	   F5,
	   VENDOR_UNIQUE
   }
   
   /**
    * Key state. The conversions send PRESSED as false and RELEASED as true, and read an incoming
    * false as PRESSED.
    */
   public static enum RemoteControlPassThroughState
   {
	   PRESSED,
	   RELEASED
   }
   
   /**
    * Base for responses. It uses the same private-constructor and type-tag scheme as
    * RemoteControlCommand, but its fields are final.
    */
   public static abstract class RemoteControlResponse{
	      
	      static final int REMOTE_CONTROL_RESPONSE_TYPE_PASSTHROUGH = 0;
	      
	      private final int type; 
		  public final RemoteControlResponseCode responseCode;
		  public final RemoteControlSubunitType subunitType;
		  public final RemoteControlSubunitID subunitID;
	      
		  private RemoteControlResponse(int type,RemoteControlResponseCode response, RemoteControlSubunitType subtype, RemoteControlSubunitID subID)
	      {
		     this.type = type;
	         responseCode = response;
	         subunitType = subtype;
	         subunitID = subID;
		 }
	      
   }
   
   /**
    * Pass-through response; its fields and the copying of its data follow
    * RemoteControlPassThroughCommand.
    */
   public static class RemoteControlPassThroughResponse extends RemoteControlResponse
   {
	      public final RemoteControlPassThroughOperationID operationID;
		  public final RemoteControlPassThroughState stateFlag;
		  public final byte[] operationData;
	      
	      /**
	       * Sends no operation data and uses PANEL and INSTANCE_0 for the subunit fields.
	       */
	      public RemoteControlPassThroughResponse(RemoteControlResponseCode response, RemoteControlPassThroughOperationID keyID, RemoteControlPassThroughState keyState)
	      {
	         this(response, keyID, keyState, null);
	      }
	      
	      /**
	       * Uses PANEL and INSTANCE_0 for the subunit fields and clones data when it is not null.
	       */
	      public RemoteControlPassThroughResponse(RemoteControlResponseCode response,RemoteControlPassThroughOperationID keyID
	    		  , RemoteControlPassThroughState keyState, byte[] data){
	    	  this(response,RemoteControlSubunitType.PANEL,RemoteControlSubunitID.INSTANCE_0,keyID,keyState,data);
	    	  
	      }
	      
	      /**
	       * Package-private full form; the sink manager uses it so that the subunit fields of a
	       * received confirmation are kept.
	       */
	      RemoteControlPassThroughResponse(RemoteControlResponseCode response, RemoteControlSubunitType subunitType, RemoteControlSubunitID subunitID
	    		  , RemoteControlPassThroughOperationID keyID, RemoteControlPassThroughState keyState, byte[] data)
	      {
	    	  super(REMOTE_CONTROL_RESPONSE_TYPE_PASSTHROUGH,response,subunitType,subunitID);
		      operationID = keyID;
		      stateFlag = keyState;
		      operationData = (data != null) ? data.clone() : null;
	      }
	      
	      /**
	       * Builds a response that echoes a received command: the subunit type and ID, operation,
	       * state and data are taken from it, and only the command type is dropped. For example, a
	       * PLAY press from a TUNER subunit answered with ACCEPTED keeps TUNER, PLAY and PRESSED.
	       * The data is cloned again by the delegated constructor.
	       */
	      public RemoteControlPassThroughResponse(RemoteControlResponseCode response, RemoteControlPassThroughCommand command){
	    	  this(response,command.subunitType,command.subunitID,command.operationID,command.stateFlag,command.operationData);
	      }
   }
   
   public static enum RemoteControlResponseCode
   {
	   NOT_IMPLEMENTED,
	   ACCEPTED,
	   REJECTED,
	   IN_TRANSITION,
	   STABLE,
	   CHANGED,
	   INTERIM
   }
   
   /**
    * Runs once when the class is initialized. The library must be loaded before initClassNative
    * can be bound, so the order matters. If loading fails, System.loadLibrary throws
    * UnsatisfiedLinkError and the class cannot be used.
    */
   static
   {
      System.loadLibrary("btpmj");
      initClassNative();
   }

   /**
    * Mutable pair of sample frequency and channel count; each event and query creates a new
    * instance.
    */
   public static class AudioStreamFormat
   {
      public long sampleFrequency;
      public int numberChannels;

      public AudioStreamFormat(long sampleFrequency, int numberChannels)
      {
         this.sampleFrequency = sampleFrequency;
         this.numberChannels = numberChannels;
      }
   }

   /**
    * Filled only by queryAudioStreamConfiguration; the package-private constructor keeps callers
    * from building one.
    */
   public static class AudioStreamConfiguration
   {
      public int mediaMTU;
      /**
       * Starts as (0, 0) so that queryAudioStreamConfiguration can set its two fields directly
       * instead of creating a new format.
       */
      public AudioStreamFormat streamFormat = new AudioStreamFormat(0, 0);
      public int mediaCodecType;
      /**
       * Holds the 32-byte buffer given to the native query, with whatever part of it the native
       * layer filled.
       */
      public byte[] mediaCodecInformation;

      AudioStreamConfiguration()
      {
      }
   }
   
   /**
    * Sets up the native object data first, then registers callbacks. For a source or sink, raw
    * data support selects the data registration for that stream type, which fails with
    * BluetopiaPMException on a negative ID; otherwise the plain event registration is used, which
    * fails with ServerNotReachableException. Controller and target types skip audio registration,
    * and remote-control registration follows when requested.
    */
   protected AUDM(int serverType, boolean isRawDataSupported, boolean remoteControlSupported, EventCallback callbackHandler) throws ServerNotReachableException, BluetopiaPMException
   {
      // Must come before any registration. If it throws ServerNotReachableException, no
      // registration has been made yet.
      initObjectNative();

      disposed = false;
      this.serverType = serverType;
      this.callbackHandler = callbackHandler;
      // -1 marks that no remote-control registration is held, so dispose skips it when remote
      // control was not requested.
      this.remoteControlCallbackID = -1;
      this.dataCallbackRegistered = false;

      // audioStreamType is final, so each branch assigns it exactly once; for example
      // SERVER_TYPE_SINK gives 0 and SERVER_TYPE_TARGET gives -1.
      switch(serverType)
      {
      case SERVER_TYPE_SOURCE:
         audioStreamType = STREAM_TYPE_SRC;
         break;
      case SERVER_TYPE_SINK:
         audioStreamType = STREAM_TYPE_SNK;
         break;
         default:
            audioStreamType = -1;
            break;
      }

      // Only source and sink managers, whose audioStreamType is 0 or 1, register for audio events
      // here.
      if(audioStreamType >= 0)
      {
         if(isRawDataSupported)
         {
            // The switch repeats the server-type test so that the data registration is keyed by
            // this server's stream type: SRC for a source, SNK for a sink.
            switch(serverType)
            {
            case SERVER_TYPE_SOURCE:
               audioCallbackID = registerDataEventCallbackNative(STREAM_TYPE_SRC);
               break;
            case SERVER_TYPE_SINK:
               audioCallbackID = registerDataEventCallbackNative(STREAM_TYPE_SNK);
               break;
               default:
                  break;
            }

            // A negative ID means the registration was refused. The exception is created as an
            // anonymous subclass of BluetopiaPMException.
            if(audioCallbackID < 0)
            {
               throw new BluetopiaPMException("AUDM data registration for this server type is already claimed by another AUDM instance.") {};
            }
            else
            {
               // Recorded so that dispose pairs this ID with unregisterDataEventCallbackNative.
               dataCallbackRegistered = true;
            }
         }
         else
         {
            // Without raw data support the plain event registration is used, and a negative ID
            // raises ServerNotReachableException.
            audioCallbackID = registerEventCallbackNative();
            if (audioCallbackID < 0)
            {
            	throw new ServerNotReachableException();
            }
         }
      }

      if(remoteControlSupported)
      {
    	  // Keyed by serverType itself rather than by the stream type, so controller and target
    	  // managers can also hold a remote-control registration.
    	  remoteControlCallbackID = registerRemoteControlEventCallbackNative(serverType);
    	  if(remoteControlCallbackID < 0)
    	  {
    		  // The audio registration and the native data are undone, as no instance is left to
    		  // dispose.
    		  dispose();
    		  throw new BluetopiaPMException("AUDM remote control registration for this server type is already claimed by another AUDM instance.") {};
    	  }
      }
   }

   /**
    * Releases the registrations and the native object data. Each ID is unregistered with the call
    * that matches how it was obtained and is then set to -1, so a second call does not unregister
    * it again.
    */
   public void dispose()
   {
	   // audioCallbackID is non-negative only while an audio registration is held.
	   if(audioCallbackID >= 0)
	   {
		   if (dataCallbackRegistered)
		   {
			   unregisterDataEventCallbackNative(audioCallbackID);
		   }
		   else
		   {
			   unregisterEventCallbackNative(audioCallbackID);
		   }
            
		   audioCallbackID= -1;
	   }

	   if(remoteControlCallbackID >= 0)
	   {
		   unregisterRemoteControlEventCallbackNative(remoteControlCallbackID);
            
		   remoteControlCallbackID = -1;
	   }

	   // Runs after both unregister steps, so the registrations are released before the object's
	   // native data is cleaned up.
	   cleanupObjectNative();

	   disposed = true;
   }

   /**
    * Relies on the disposed flag, set at the end of dispose, so that an explicit dispose is not
    * repeated.
    */
   protected void finalize() throws Throwable
   {
      // An instance dropped without dispose releases its registrations and native data here.
      if(!disposed)
      {
         dispose();
      }
   }
   
   /**
    * Answers a request reported through incomingConnectionRequestEvent. AUDIO maps to code 0 and
    * REMOTE_CONTROL to code 1. The six address bytes go to the native call in array order, and its
    * int result is returned unchanged. requestType and remoteDeviceAddress must not be null.
    */
   public int connectionRequestResponse(final ConnectionRequestType requestType, final BluetoothAddress remoteDeviceAddress, boolean acceptConnection)
   {
      int returnValue;
      final byte[] remoteDeviceAddressArray;

      remoteDeviceAddressArray = remoteDeviceAddress.internalByteArray();
      
      // The starting value is overwritten by the switch. A null requestType throws
      // NullPointerException at the switch.
      int type=CONNECTION_REQUEST_TYPE_REMOTE_CONTROL;
      switch(requestType)
      {
      case AUDIO:
    	  type = CONNECTION_REQUEST_TYPE_STREAM;
    	  break;
      default:
    	  type=CONNECTION_REQUEST_TYPE_REMOTE_CONTROL;
    	  break;
      }

      returnValue = connectionRequestResponseNative(type, remoteDeviceAddressArray[0], remoteDeviceAddressArray[1], remoteDeviceAddressArray[2], remoteDeviceAddressArray[3],
    		  remoteDeviceAddressArray[4],remoteDeviceAddressArray[5],acceptConnection);

      return(returnValue);
   }
   
   /**
    * Starts an audio stream connection to a remote device. It uses the stream type derived from
    * serverType and a bit mask built from connectionFlags, which must not be null because contains
    * is called on it. waitForConnection is passed to the native layer, and the native result is
    * returned as is.
    */
   public int connectAudioStream(final BluetoothAddress remoteDeviceAddress, EnumSet<ConnectionFlags> connectionFlags, boolean waitForConnection)
   {
      int returnValue;
      int currentServerAudioStreamType = -1;
      int connectionFlagsInt = 0;
      final byte[] remoteDeviceAddressArray;

      remoteDeviceAddressArray = remoteDeviceAddress.internalByteArray();
      
      // Sink and controller servers use the sink stream and all others the source stream. Unlike
      // audioStreamType, this never yields -1, so a controller manager connects a sink stream.
      switch(serverType)
      {
      case SERVER_TYPE_SINK:
      case SERVER_TYPE_CONTROLLER:	  
    	  currentServerAudioStreamType = STREAM_TYPE_SNK;
    	  break;
      case SERVER_TYPE_SOURCE:
      case SERVER_TYPE_TARGET:
      default:
    	  currentServerAudioStreamType = STREAM_TYPE_SRC;
    	  break;
      }

      // Example: {REQUIRE_AUTHENTICATION, REQUIRE_ENCRYPTION} gives 0x01 | 0x02 = 0x03, and an
      // empty set gives 0.
      connectionFlagsInt |= connectionFlags.contains(ConnectionFlags.REQUIRE_AUTHENTICATION) ? CONNECTION_FLAGS_REQUIRE_AUTHENTICATION : 0;
      connectionFlagsInt |= connectionFlags.contains(ConnectionFlags.REQUIRE_ENCRYPTION) ? CONNECTION_FLAGS_REQUIRE_ENCRYPTION : 0;

      returnValue = connectAudioStreamNative(remoteDeviceAddressArray[0], remoteDeviceAddressArray[1], remoteDeviceAddressArray[2], remoteDeviceAddressArray[3],
         remoteDeviceAddressArray[4], remoteDeviceAddressArray[5], currentServerAudioStreamType, connectionFlagsInt, waitForConnection);

      return(returnValue);
   }

   /**
    * Disconnects the audio stream of the type derived from serverType, using the same mapping as
    * connectAudioStream, and returns the native result.
    */
   public int disconnectAudioStream()
   {
      int returnValue;
      int currentServerAudioStreamType = -1;

      switch(serverType)
      {
      case SERVER_TYPE_SINK:
      case SERVER_TYPE_CONTROLLER:
    	  currentServerAudioStreamType = STREAM_TYPE_SNK;
    	  break;
      case SERVER_TYPE_SOURCE:
      case SERVER_TYPE_TARGET:
      default:
    	  currentServerAudioStreamType = STREAM_TYPE_SRC;
    	  break;
      }

      returnValue = disconnectAudioStreamNative(currentServerAudioStreamType);

      return(returnValue);
   }

   /**
    * Reads the connection state without asking for the address, so null is passed as the address
    * buffer. A negative native result and any unknown code both give DISCONNECTED; for example 2
    * gives CONNECTED and 7 gives DISCONNECTED.
    */
   public AudioStreamConnectionState queryAudioStreamConnected()
   {
      int currentServerAudioStreamType = -1;
      int connected;
      AudioStreamConnectionState returnValue;

      switch(serverType)
      {
      case SERVER_TYPE_SINK:
      case SERVER_TYPE_CONTROLLER:
    	  currentServerAudioStreamType = STREAM_TYPE_SNK;
    	  break;
      case SERVER_TYPE_SOURCE:
      case SERVER_TYPE_TARGET:
      default:
    	  currentServerAudioStreamType = STREAM_TYPE_SRC;
    	  break;
      }

      connected = queryAudioStreamConnectedNative(currentServerAudioStreamType, null);

      if(connected >= 0)
      {
         switch((connected >= 0) ? connected : AUDIO_STREAM_CONNECTED_STATE_DISCONNECTED)
         {
         case AUDIO_STREAM_CONNECTED_STATE_CONNECTING:
            returnValue = AudioStreamConnectionState.CONNECTING;
            break;
         case AUDIO_STREAM_CONNECTED_STATE_CONNECTED:
            returnValue = AudioStreamConnectionState.CONNECTED;
            break;
         case AUDIO_STREAM_CONNECTED_STATE_DISCONNECTED:
         default:
            returnValue = AudioStreamConnectionState.DISCONNECTED;
            break;
         }
      }
      else
      {
         returnValue = AudioStreamConnectionState.DISCONNECTED;
      }

      return(returnValue);
   }

   /**
    * Returns the address of the remote device on this server's stream, or null. The native call
    * fills a six-byte buffer, and the address is built only when the state is CONNECTED or
    * CONNECTING. A buffer that the BluetoothAddress constructor rejects with
    * IllegalArgumentException also gives null.
    */
   public BluetoothAddress queryAudioStreamConnectedDevice()
   {
      int currentServerAudioStreamType = -1;
      int connectedState;
      BluetoothAddress returnValue = null;
      byte[] remoteDeviceAddressArray;

      // Six bytes, the length of a Bluetooth device address.
      remoteDeviceAddressArray = new byte[6];

      switch(serverType)
      {
      case SERVER_TYPE_SINK:
      case SERVER_TYPE_CONTROLLER:
    	  currentServerAudioStreamType = STREAM_TYPE_SNK;
    	  break;
      case SERVER_TYPE_SOURCE:
      case SERVER_TYPE_TARGET:
      default:
    	  currentServerAudioStreamType = STREAM_TYPE_SRC;
    	  break;
      }

      connectedState = queryAudioStreamConnectedNative(currentServerAudioStreamType, remoteDeviceAddressArray);

      // A disconnected state or a negative error code leaves returnValue null, so the buffer
      // content is ignored.
      if((connectedState == AUDIO_STREAM_CONNECTED_STATE_CONNECTED) || (connectedState == AUDIO_STREAM_CONNECTED_STATE_CONNECTING))
      {
         try
         {
            returnValue = new BluetoothAddress(remoteDeviceAddressArray);
         }
         catch(IllegalArgumentException exception)
         {
            // Do nothing.
         }
      }

      return(returnValue);
   }

   /**
    * Returns STARTED or STOPPED, or null when the native query returns nonzero. A one-element
    * array carries the state out of the native call.
    */
   public AudioStreamState queryAudioStreamState()
   {
      int currentServerAudioStreamType = -1;
      int[] currentAudioStreamState;
      AudioStreamState returnValue = null;
      int returnCode;

      switch(serverType)
      {
      case SERVER_TYPE_SINK:
      case SERVER_TYPE_CONTROLLER:
    	  currentServerAudioStreamType = STREAM_TYPE_SNK; break;
      case SERVER_TYPE_SOURCE:
      case SERVER_TYPE_TARGET:
      default:
    	  currentServerAudioStreamType = STREAM_TYPE_SRC; break;
      }

      currentAudioStreamState = new int[1];
      
      returnCode = queryAudioStreamStateNative(currentServerAudioStreamType, currentAudioStreamState);

      if(returnCode == 0)
      {
         // Any state code other than STARTED, such as 5, is reported as STOPPED.
         switch(currentAudioStreamState[0])
         {
         case STREAM_STATE_STARTED:
            returnValue = AudioStreamState.STARTED;
            break;
         case STREAM_STATE_STOPPED:
         default:
            returnValue = AudioStreamState.STOPPED;
            break;
         }
      }

      return(returnValue);
   }

   /**
    * Returns the current sample frequency and channel count in a new AudioStreamFormat, or null
    * when the native call returns nonzero. One-element arrays serve as output parameters.
    */
   public AudioStreamFormat queryAudioStreamFormat()
   {
      int currentServerAudioStreamType;
      int[] currentNumberChannels;
      long[] currentSampleFrequency;
      AudioStreamFormat returnValue = null;
      int result;

      currentServerAudioStreamType = -1;

      switch(serverType)
      {
      case SERVER_TYPE_SINK:
      case SERVER_TYPE_CONTROLLER:
    	  currentServerAudioStreamType = STREAM_TYPE_SNK;
    	  break;
      case SERVER_TYPE_SOURCE:
      case SERVER_TYPE_TARGET:
      default:
    	  currentServerAudioStreamType = STREAM_TYPE_SRC;
    	  break;
      }

      currentNumberChannels = new int[1];
      currentSampleFrequency = new long[1];
      result = queryAudioStreamFormatNative(currentServerAudioStreamType, currentSampleFrequency, currentNumberChannels);

      if(result == 0)
      {
         returnValue = new AudioStreamFormat(currentSampleFrequency[0], currentNumberChannels[0]);
      }

      return(returnValue);
   }

   /**
    * Asks the native layer to start or stop this server's stream and returns its result.
    * streamState must not be null, since a switch on a null enum throws NullPointerException.
    */
   public int changeAudioStreamState(AudioStreamState streamState)
   {
      int currentServerAudioStreamType  = -1;
      // Starts as STOPPED, though both enum values assign it again in the switch below.
      int currentStreamState = STREAM_STATE_STOPPED;
      int result;

      switch(serverType)
      {
      case SERVER_TYPE_SINK:
      case SERVER_TYPE_CONTROLLER:
    	  currentServerAudioStreamType = STREAM_TYPE_SNK;
    	  break;
      case SERVER_TYPE_SOURCE:
      case SERVER_TYPE_TARGET:
      default:
    	  currentServerAudioStreamType = STREAM_TYPE_SRC;
    	  break;
      }

      switch(streamState)
      {
         case STARTED:
            currentStreamState = STREAM_STATE_STARTED;
            break;
         case STOPPED:
            currentStreamState = STREAM_STATE_STOPPED;
      }

      result = changeAudioStreamStateNative(currentServerAudioStreamType, currentStreamState);

      return(result);
   }

   /**
    * Asks for a new sample frequency and channel count on this server's stream and returns the
    * native result unchanged. streamFormat must not be null, since its fields are read directly.
    */
   public int changeAudioStreamFormat(AudioStreamFormat streamFormat)
   {
      int currentServerAudioStreamType;
      int result;

      currentServerAudioStreamType = -1;

      switch(serverType)
      {
      case SERVER_TYPE_SINK:
      case SERVER_TYPE_CONTROLLER:
    	  currentServerAudioStreamType = STREAM_TYPE_SNK;
    	  break;
      case SERVER_TYPE_SOURCE:
      case SERVER_TYPE_TARGET:
      default:
    	  currentServerAudioStreamType = STREAM_TYPE_SRC;
    	  break;
      }

      result = changeAudioStreamFormatNative(currentServerAudioStreamType, streamFormat.sampleFrequency, streamFormat.numberChannels);

      return(result);
   }

   /**
    * Reads the MTU, channel count, codec type, sample frequency and codec information in one
    * native call. The int array packs three outputs: index 0 is the MTU, 1 the channel count and 2
    * the codec type. A nonzero result gives null; on success the array values are copied into a
    * new AudioStreamConfiguration.
    */
   public AudioStreamConfiguration queryAudioStreamConfiguration()
   {
      int currentServerAudioStreamType;
      int[] mtuChannelsCodecType;
      long[] sampleFrequency;
      byte[] mediaCodecInformation;
      int result;
      AudioStreamConfiguration returnValue = null;

      currentServerAudioStreamType = -1;

      switch(serverType)
      {
      case SERVER_TYPE_SINK:
      case SERVER_TYPE_CONTROLLER:
    	  currentServerAudioStreamType = STREAM_TYPE_SNK;
    	  break;
      case SERVER_TYPE_SOURCE:
      case SERVER_TYPE_TARGET:
      default:
    	  currentServerAudioStreamType = STREAM_TYPE_SRC;
    	  break;
      }

      mtuChannelsCodecType = new int[3];
      sampleFrequency = new long[1];
      // Fixed 32-byte buffer for the codec information; it is handed to the result without
      // copying.
      mediaCodecInformation = new byte[32];
      result = queryAudioStreamConfigurationNative(currentServerAudioStreamType, mtuChannelsCodecType, sampleFrequency, mediaCodecInformation);

      if(result == 0)
      {
         returnValue = new AudioStreamConfiguration();

         returnValue.mediaMTU = mtuChannelsCodecType[0];
         returnValue.streamFormat.numberChannels = mtuChannelsCodecType[1];
         returnValue.streamFormat.sampleFrequency = sampleFrequency[0];
         returnValue.mediaCodecType = mtuChannelsCodecType[2];
         returnValue.mediaCodecInformation = mediaCodecInformation;
      }

      return(returnValue);
   }

   /**
    * Sets which security steps incoming connections need by OR-ing the chosen flags into one int.
    * For example {REQUIRE_AUTHORIZATION, REQUIRE_ENCRYPTION} gives 0x05 and an empty set gives 0.
    * A null set is rejected before any bit is computed.
    */
   public int changeIncomingConnectionFlags(EnumSet<IncomingConnectionFlags> connectionFlags)
   {
      int currentConnectionFlags;
      int result;

      currentConnectionFlags       = 0;

      if(connectionFlags == null)
      {
         throw new IllegalArgumentException("connectionFlags must be defined");
      }

      currentConnectionFlags |= connectionFlags.contains(IncomingConnectionFlags.REQUIRE_AUTHORIZATION)?INCOMING_CONNECTION_FLAGS_REQUIRE_AUTHORIZATION:0;
      currentConnectionFlags |= connectionFlags.contains(IncomingConnectionFlags.REQUIRE_AUTHENTICATION)?INCOMING_CONNECTION_FLAGS_REQUIRE_AUTHENTICATION:0;
      currentConnectionFlags |= connectionFlags.contains(IncomingConnectionFlags.REQUIRE_ENCRYPTION)?INCOMING_CONNECTION_FLAGS_REQUIRE_ENCRYPTION:0;

      result = changeIncomingConnectionFlagsNative(currentConnectionFlags);

      return(result);
   }

   /**
    * Turns an incoming connection request into a callback. The address arrives as six separate
    * bytes, A first, and is rebuilt into a BluetoothAddress. A stream request code becomes AUDIO
    * and any other code REMOTE_CONTROL. The request is not filtered by stream type, and the
    * handler answers it through connectionRequestResponse.
    */
   protected void incomingConnectionRequestEvent(byte rAddrA, byte rAddrB, byte rAddrC, byte rAddrD, byte rAddrE, byte rAddrF,int requestType)
   {
      EventCallback currentCallbackHandler;

      currentCallbackHandler = callbackHandler;
      
      ConnectionRequestType type;
      switch(requestType)
      {
      case CONNECTION_REQUEST_TYPE_STREAM:
    	  type = ConnectionRequestType.AUDIO;
    	  break;
      // Unknown codes, such as 5, are treated as remote-control requests.
      default: 
    	  type = ConnectionRequestType.REMOTE_CONTROL;
      }

      if(currentCallbackHandler != null)
      {
         try
         {
            currentCallbackHandler.incomingConnectionRequestEvent(new BluetoothAddress(rAddrA, rAddrB, rAddrC, rAddrD, rAddrE,rAddrF), type);
         }
         catch(Exception exception)
         {
            // Exceptions from the handler, including one from the BluetoothAddress constructor
            // inside the try, are printed and not rethrown.
            exception.printStackTrace();
         }
      }
   }

   /**
    * Reports a connected audio stream only when streamType matches audioStreamType, so a sink
    * manager (type 0) ignores an event for a source stream (type 1). The address bytes are rebuilt
    * in A to F order.
    */
   protected void audioStreamConnectedEvent(int streamType, byte rAddrA, byte rAddrB, byte rAddrC, byte rAddrD, byte rAddrE, byte rAddrF, int mediaMTU, long sampleFrequency, int numberChannels, int formatFlags)
   {
	   AudioStreamFormat lclAudioStreamFormat;

	   EventCallback currentCallbackHandler = callbackHandler;
	   
	   if (streamType == audioStreamType)
	   {
		   if (currentCallbackHandler != null)
		   {
			   // A new format object is made for each event, so the handler may keep or change it.
			   lclAudioStreamFormat = new AudioStreamFormat(sampleFrequency, numberChannels);

			   try
			   {
				   currentCallbackHandler.audioStreamConnectedEvent(new BluetoothAddress(rAddrA, rAddrB, rAddrC, rAddrD, rAddrE, rAddrF), mediaMTU, lclAudioStreamFormat);
			   }
			   catch (Exception exception)
			   {
				   exception.printStackTrace();
			   }
		   }
	   }
   }   

   /**
    * Maps the integer status to ConnectionStatus and reports it with the MTU and format, but only
    * for events whose type matches audioStreamType. Codes outside 0 to 5 become FAILURE_UNKNOWN;
    * for example 3 gives FAILURE_SECURITY and 8 gives FAILURE_UNKNOWN. The mapping is done only
    * when a handler is set.
    */
   protected void audioStreamConnectionStatusEvent(int connectionStatus, int MTU, int type, long sampleFrequency, int numberChannels)
   {
      EventCallback currentCallbackHandler;
      ConnectionStatus currentConnectionStatus;
      AudioStreamFormat streamFormat;

      currentCallbackHandler = callbackHandler;

      if(type == audioStreamType)
      {
         if(currentCallbackHandler != null)
         {               
            switch(connectionStatus)
            {
            case CONNECTION_STATUS_SUCCESS:
                currentConnectionStatus = ConnectionStatus.SUCCESS;
                break;
            case CONNECTION_STATUS_FAILURE_TIMEOUT:
                currentConnectionStatus = ConnectionStatus.FAILURE_TIMEOUT;
                break;
            case CONNECTION_STATUS_FAILURE_REFUSED:
                currentConnectionStatus = ConnectionStatus.FAILURE_REFUSED;
                break;
            case CONNECTION_STATUS_FAILURE_SECURITY:
                currentConnectionStatus = ConnectionStatus.FAILURE_SECURITY;
                break;
            case CONNECTION_STATUS_FAILURE_DEVICE_POWER_OFF:
                currentConnectionStatus = ConnectionStatus.FAILURE_DEVICE_POWER_OFF;
                break;
            case CONNECTION_STATUS_FAILURE_UNKNOWN:
            default:
                currentConnectionStatus = ConnectionStatus.FAILURE_UNKNOWN;
                break;
             }
              
            streamFormat = new AudioStreamFormat(sampleFrequency, numberChannels);

            try
            {
               currentCallbackHandler.audioStreamConnectionStatusEvent(currentConnectionStatus, MTU, streamFormat);  
            }   
            catch(Exception exception)
            {
               exception.printStackTrace();
            }
         }
      }
   }

   /**
    * Forwards a disconnect only for this instance's stream type; the callback takes no arguments.
    */
   protected void audioStreamDisconnectedEvent(int type)
   {
      EventCallback currentCallbackHandler;

      currentCallbackHandler = callbackHandler;

      if(type == audioStreamType)
      {
         if(currentCallbackHandler != null)
         {
             try
             {
                 currentCallbackHandler.audioStreamDisconnectedEvent();
             }
             catch(Exception exception)
             {
                 exception.printStackTrace();
             }

         }
      }
   }

   /**
    * Reports a state change for this instance's stream type: 1 becomes STARTED and every other
    * code STOPPED.
    */
   protected void audioStreamStateChangedEvent(int type, int state)
   {
      EventCallback currentCallbackHandler;
      AudioStreamState currentStreamState;

      currentCallbackHandler = callbackHandler;

      if(type == audioStreamType)
      {
         if(currentCallbackHandler != null)
         {
            switch(state)
            {
            case STREAM_STATE_STARTED:
                currentStreamState = AudioStreamState.STARTED;
                break;
            case STREAM_STATE_STOPPED:
            default:
                currentStreamState = AudioStreamState.STOPPED;
                break;
             }

            try
            {
               currentCallbackHandler.audioStreamStateChangedEvent(currentStreamState);
            }
            catch(Exception exception)
            {
               exception.printStackTrace();
            }      
         }
      }
   }

   /**
    * Passes successful through unchanged, with the state mapped as in
    * audioStreamStateChangedEvent, for this instance's stream type only.
    */
   protected void changeAudioStreamStateStatusEvent(boolean successful, int type, int state)
   {
      EventCallback currentCallbackHandler;
      AudioStreamState currentStreamState;

      currentCallbackHandler = callbackHandler;

      if(type == audioStreamType)
      {
          if(currentCallbackHandler != null)
          {
              switch(state)
              {
              case STREAM_STATE_STARTED:
                  currentStreamState = AudioStreamState.STARTED;
                  break;
              case STREAM_STATE_STOPPED:
              default:
                  currentStreamState = AudioStreamState.STOPPED;
                  break;
              }

              try
              {
                 currentCallbackHandler.changeAudioStreamStateStatusEvent(successful, currentStreamState);
              }
              catch(Exception exception)
              {
                 exception.printStackTrace();
              }
          }
      }
   }

   /**
    * Reports a new format for this stream type as a new AudioStreamFormat built from
    * sampleFrequency and numberChannels.
    */
   protected void audioStreamFormatChangedEvent(int type, long sampleFrequency, int numberChannels, int formatFlags)
   {
      EventCallback currentCallbackHandler;
      AudioStreamFormat currentStreamFormat;

      currentCallbackHandler = callbackHandler;

      if(type == audioStreamType)
      {
         if(currentCallbackHandler != null)
         {
            currentStreamFormat = new AudioStreamFormat(sampleFrequency, numberChannels);

            try
            {
               currentCallbackHandler.audioStreamFormatChangedEvent(currentStreamFormat);
            }
            catch(Exception exception)
            {
               exception.printStackTrace();
            }
         }
      }
   }

   /**
    * Works like audioStreamFormatChangedEvent, with the successful flag passed through first.
    */
   protected void changeAudioStreamFormatStatusEvent(boolean successful, int type, long sampleFrequency, int numberChannels, int formatFlags)
   {
      EventCallback currentCallbackHandler;
      AudioStreamFormat currentStreamFormat;

      currentCallbackHandler = callbackHandler;

      if(type == audioStreamType)
      {
         if(currentCallbackHandler != null)
         {
            currentStreamFormat = new AudioStreamFormat(sampleFrequency, numberChannels);

            try
            {
               currentCallbackHandler.changeAudioStreamFormatStatusEvent(successful, currentStreamFormat);
            }
            catch(Exception exception)
            {
               exception.printStackTrace();
            }
         }
      }
   }

   /**
    * The base version throws UnsupportedOperationException. AudioSinkManager overrides it and
    * AudioSourceManager does not, so on a source manager it throws.
    */
   protected void encodedAudioStreamDataEvent(int streamDataEventsHandlerID, final byte[] rawAudioDataFrame)
   {
      throw(new UnsupportedOperationException("Event received which is not supported by this A2DP Manager type"));
   }
   
   /**
    * Throws in the base class. AudioSourceManager overrides it to deliver incoming commands; on a
    * sink manager it stays unsupported.
    */
   protected void remoteControlPassThroughCommandIndicationEvent(byte rAddrA, byte rAddrB, byte rAddrC, byte rAddrD, byte rAddrE, byte rAddrF,byte transactionID
		   ,int commandType,int subunitType,int subunitID,int operationID,boolean stateFlag, byte[] operationData) 
   {
	      throw new UnsupportedOperationException("Event received which is not supported by this A2DP Manager type");
   }
   
   /**
    * Throws in the base class. AudioSinkManager overrides it to deliver responses to the commands
    * it sent.
    */
   protected void remoteControlPassThroughCommandConfirmationEvent(byte rAddrA, byte rAddrB, byte rAddrC, byte rAddrD, byte rAddrE, byte rAddrF, byte transactionID
		   ,int status,int responseCode, int subunitType,int subunitID,int operationID,boolean stateFlag, byte[] operationData)
   {
	      throw new UnsupportedOperationException("Event received which is not supported by this A2DP Manager type");
   }
      
   /**
    * Reports a remote-control connection without any stream-type check, so every manager with a
    * handler receives it.
    */
   protected void remoteControlConnectedEvent(byte rAddrA, byte rAddrB, byte rAddrC, byte rAddrD, byte rAddrE, byte rAddrF)
   {
	      EventCallback currentCallbackHandler;

	      currentCallbackHandler = callbackHandler;

	      if(currentCallbackHandler != null)
	      {
	         try
	         {
	        	currentCallbackHandler.remoteControlConnectedEvent(new BluetoothAddress(rAddrA, rAddrB, rAddrC, rAddrD, rAddrE,rAddrF));
	         }
	         catch(Exception exception)
	         {
	            exception.printStackTrace();
	         }
	      }
	      
   }
      
   /**
    * Maps the status code the same way audioStreamConnectionStatusEvent does, but before checking
    * for a handler and without filtering by stream type; for example 4 gives
    * FAILURE_DEVICE_POWER_OFF.
    */
   protected void remoteControlConnectionStatusEvent(byte rAddrA, byte rAddrB, byte rAddrC, byte rAddrD, byte rAddrE, byte rAddrF, int status)
   {
      EventCallback currentCallbackHandler;
      ConnectionStatus connectionStatus;

      currentCallbackHandler = callbackHandler;

      switch(status)
      {
      case CONNECTION_STATUS_SUCCESS:
            connectionStatus = ConnectionStatus.SUCCESS; break;
      case CONNECTION_STATUS_FAILURE_TIMEOUT:
            connectionStatus = ConnectionStatus.FAILURE_TIMEOUT; break;
      case CONNECTION_STATUS_FAILURE_REFUSED:
            connectionStatus = ConnectionStatus.FAILURE_REFUSED; break;
      case CONNECTION_STATUS_FAILURE_SECURITY:
            connectionStatus = ConnectionStatus.FAILURE_SECURITY; break;
      case CONNECTION_STATUS_FAILURE_DEVICE_POWER_OFF:
            connectionStatus = ConnectionStatus.FAILURE_DEVICE_POWER_OFF; break;
      case CONNECTION_STATUS_FAILURE_UNKNOWN:
      default:
            connectionStatus = ConnectionStatus.FAILURE_UNKNOWN; break;
      }

      if(currentCallbackHandler != null)
      {
          try
          {
             currentCallbackHandler.remoteControlConnectionStatusEvent(new BluetoothAddress(rAddrA, rAddrB, rAddrC, rAddrD, rAddrE,rAddrF),connectionStatus);
          }
          catch(Exception exception)
          {
             exception.printStackTrace();
          }
      }
   }
   
   /**
    * Maps the reason code: 0 is DISCONNECT, 1 is LINK_LOSS, and 2 or any other value is TIMEOUT,
    * so 9 is also reported as TIMEOUT. No stream-type check is made.
    */
   protected void remoteControlDisconnectedEvent(byte rAddrA, byte rAddrB, byte rAddrC, byte rAddrD, byte rAddrE, byte rAddrF, int reason)
   {
	      EventCallback currentCallbackHandler;
	      RemoteControlDisconnectReason remoteControlDisconnectReason;

	      currentCallbackHandler = callbackHandler;

	      switch(reason)
	      {
	      case REMOTE_CONTROL_DISCONNECT_REASON_DISCONNECT:
	            remoteControlDisconnectReason = RemoteControlDisconnectReason.DISCONNECT; break;
	      case REMOTE_CONTROL_DISCONNECT_REASON_LINK_LOSS:
	            remoteControlDisconnectReason = RemoteControlDisconnectReason.LINK_LOSS; break;
	      case REMOTE_CONTROL_DISCONNECT_REASON_TIMEOUT:
	    	  	remoteControlDisconnectReason = RemoteControlDisconnectReason.TIMEOUT; break;
	      default:
	    	  	remoteControlDisconnectReason = RemoteControlDisconnectReason.TIMEOUT;
	      }

	      if(currentCallbackHandler != null)
	      {
	          try
	          {
	             currentCallbackHandler.remoteControlDisconnectedEvent(new BluetoothAddress(rAddrA, rAddrB, rAddrC, rAddrD, rAddrE,rAddrF),remoteControlDisconnectReason);
	          }
	          catch(Exception exception)
	          {
	             exception.printStackTrace();
	          }
	      }
   }

   /**
    * initClassNative runs once from the static initializer, while initObjectNative and
    * cleanupObjectNative bracket the life of each instance, in the constructor and in dispose.
    */
   private static native void initClassNative();
   private native void initObjectNative() throws ServerNotReachableException;
   private native void cleanupObjectNative();

   /**
    * Natives that take an address receive its six bytes as separate arguments, in the order of
    * internalByteArray.
    */
   private native int connectAudioStreamNative(byte rAddrA, byte rAddrB, byte rAddrC, byte rAddrD, byte rAddrE, byte rAddrF, int type, int flag, boolean waitForConnection);
   private native int disconnectAudioStreamNative(int type);
   private native int connectionRequestResponseNative(int type, byte rAddrA, byte rAddrB, byte rAddrC, byte rAddrD, byte rAddrE, byte rAddrF, boolean response);
   
   /**
    * Registration natives return an ID, which the constructor treats as a failure when negative;
    * each has an unregister counterpart that dispose uses.
    */
   private native int registerEventCallbackNative();
   protected native void unregisterEventCallbackNative(int callbackID);

   /**
    * Query natives write their results into the caller's arrays. queryAudioStreamConnectedNative
    * returns the state itself and is called with null when no address is wanted; the others return
    * a status, with 0 meaning success.
    */
   protected native int queryAudioStreamConnectedNative(int streamType, byte[] remoteDeviceAddress);
   protected native int queryAudioStreamStateNative(int streamType, int[] streamState);
   protected native int queryAudioStreamFormatNative(int streamType, long[] sampleFrequency, int[] numberChannels);

   protected native int changeAudioStreamStateNative(int streamType, int streamState);
   protected native int changeAudioStreamFormatNative(int streamType, long sampleFrequency, int numberChannels);

   /**
    * mtuChannelAndType has three slots: MTU, channel count and codec type.
    */
   protected native int queryAudioStreamConfigurationNative(int streamType, int[] mtuChannelAndType, long[] sampleFrequency, byte[] codecInformation);
   
   protected native int changeIncomingConnectionFlagsNative(int connectionFlags);

   protected native int registerRemoteControlEventCallbackNative(int serverType);
   protected native void unregisterRemoteControlEventCallbackNative(int callbackID);
   protected native int registerDataEventCallbackNative(int streamType);
   protected native void unregisterDataEventCallbackNative(int callbackID);
   /**
    * Takes the ID held in audioCallbackID.
    */
   protected native int sendEncodedAudioDataNative(int callbackID, final byte[] rawAudioDataFrame);
   
   /**
    * Both take the remote-control ID, the address bytes and already converted codes; the state
    * flag is false for PRESSED and true for RELEASED.
    */
   protected native int sendRemoteControlPassThroughCommandNative(int streamCallbackID, byte rAddrA,byte rAddrB,byte rAddrC, byte rAddrD, byte rAddrE, byte rAddrF, final long responseTimeout, int commandType,
   			 int subunitType, int subunitID, int operationID, boolean stateFlag, byte[] operationData);
   protected native int sendRemoteControlPassThroughResponseNative(int streamCallbackID, byte rAddrA,byte rAddrB,byte rAddrC, byte rAddrD, byte rAddrE, byte rAddrF, byte transactionID, int responseCode,
			 int subunitType, int subunitID, int operationID, boolean stateFlag, byte[] operationData);
   
   /**
    * Sink-side manager. It registers as SERVER_TYPE_SINK, can send pass-through commands, and
    * receives encoded audio data and confirmations of its commands through AudioSinkEventCallback.
    */
   public static final class AudioSinkManager extends AUDM
   {
      /**
       * Accepting only an AudioSinkEventCallback here is what makes the casts in the overriding
       * event methods hold.
       */
      public AudioSinkManager(boolean isRawDataSupported, boolean remoteControlSupported, AudioSinkEventCallback callbackHandler) throws BluetopiaPMException
      {
         super(SERVER_TYPE_SINK, isRawDataSupported, remoteControlSupported, callbackHandler);
      }

      /**
       * Converts the command's enums to codes and sends them with the remote-control ID. Every
       * header field is mapped first, then the private type tag decides the cast; for any type
       * other than pass-through, no native call is made and -1 is returned. For example, a PLAY
       * press built with the public constructor sends command type 0x00, subunit 0x05, ID 0x00,
       * operation 0x28 and state false. remoteControlCallbackID is passed as it is, -1 if remote
       * control was not requested.
       */
      public int sendRemoteControlCommand(final BluetoothAddress remoteDeviceAddress, final long responseTimeout, RemoteControlCommand command){
    	  byte[] remoteDeviceAddressArray = remoteDeviceAddress.internalByteArray();
    	  // operationID and stateFlag keep these starting values only on the non-pass-through
    	  // path, where nothing is sent.
    	  int commandType = AVRCP_CTYPE_CONTROL;
    	  int subunitType = AVRCP_SUBUNIT_TYPE_PANEL;
    	  int subunitID = AVRCP_SUBUNIT_ID_INSTANCE_0;
    	  int operationID = AVRCP_PASS_THROUGH_ID_SELECT;
    	  boolean stateFlag = true;
    	  int returnValue = -1;
    	  
    	  // A null commandType throws NullPointerException here. Every constant has its own case,
    	  // so the default branch is never reached with a non-null value.
    	  switch(command.commandType){
    	  	case CONTROL:
    	  		commandType = AVRCP_CTYPE_CONTROL;
    	  		break;
    	  	case STATUS:
    	  		commandType = AVRCP_CTYPE_STATUS;
    	  		break;
    	  	case SPECIFIC_INQUIRY:
    	  		commandType = AVRCP_CTYPE_SPECIFIC_INQUIRY;
    	  		break;
    	  	case NOTIFY:
    	  		commandType = AVRCP_CTYPE_NOTIFY;
    	  		break;
    	  	case GENERAL_INQUIRY:
    	  	default:
    	  		commandType = AVRCP_CTYPE_GENERAL_INQUIRY;
    	  }
    	  
    	  // Same mapping as the subunit type constants; for example TUNER becomes 0x03 and UNIT
    	  // 0x08.
    	  switch(command.subunitType){
    	  	case VIDEO_MONITOR:
    	  		subunitType = AVRCP_SUBUNIT_TYPE_VIDEO_MONITOR;
    	  		break;
    	  	case DISC_RECORDER_PLAYER:
    	  		subunitType = AVRCP_SUBUNIT_TYPE_DISC_RECORDER_PLAYER;
    	  		break;
    	  	case TAPE_RECORDER_PLAYER:
    	  		subunitType = AVRCP_SUBUNIT_TYPE_TAPE_RECORDER_PLAYER;
    	  		break;
    	  	case TUNER:
    	  		subunitType = AVRCP_SUBUNIT_TYPE_TUNER;
    	  		break;
    	  	case VIDEO_CAMERA:
    	  		subunitType = AVRCP_SUBUNIT_TYPE_VIDEO_CAMERA;
    	  		break;
    	  	case PANEL:
    	  		subunitType = AVRCP_SUBUNIT_TYPE_PANEL;
    	  		break;
    	  	case VENDOR_SPECIFIC:
    	  		subunitType = AVRCP_SUBUNIT_TYPE_VENDOR_SPECIFIC;
    	  		break;
    	  	case EXTENDED:
    	  		subunitType = AVRCP_SUBUNIT_TYPE_EXTENDED;
    	  		break;
    	  	case UNIT:
    	  	default:
    	  		subunitType = AVRCP_SUBUNIT_TYPE_UNIT;
    	  		break;
    	  }
    	  
    	  // Maps subunit IDs; for example INSTANCE_2 becomes 0x02 and IGNORE 0x06.
    	  switch(command.subunitID){
  	  		case INSTANCE_0:
  	  			subunitID = AVRCP_SUBUNIT_ID_INSTANCE_0;
  	  			break;
  	  		case INSTANCE_1:
	  			subunitID = AVRCP_SUBUNIT_ID_INSTANCE_1;
	  			break;
  	  		case INSTANCE_2:
  	  			subunitID = AVRCP_SUBUNIT_ID_INSTANCE_2;
  	  			break;
  	  		case INSTANCE_3:
  	  			subunitID = AVRCP_SUBUNIT_ID_INSTANCE_3;
  	  			break;
  	  		case INSTANCE_4:
  	  			subunitID = AVRCP_SUBUNIT_ID_INSTANCE_4;
  	  			break;
  	  		case EXTENDED:
  	  			subunitID = AVRCP_SUBUNIT_ID_EXTENDED;
  	  			break;
  	  		case IGNORE:
  	  		default:
  	  			subunitID = AVRCP_SUBUNIT_ID_IGNORE;
  	  			break;
    	  }
    	  
    	  // type is private to RemoteControlCommand but can be read here because both classes are
    	  // nested in AUDM.
    	  if (command.type == RemoteControlCommand.REMOTE_CONTROl_COMMAND_TYPE_PASSTHROUGH){
    		  RemoteControlPassThroughCommand passthroughCommand = (RemoteControlPassThroughCommand) command;
    		  
    		  // One case per operation, in constant order; for example VOLUME_UP becomes 0x25 and
    		  // F1 becomes 0x33.
    		  switch(passthroughCommand.operationID){
    		  case SELECT: 		  		
    			  operationID = AVRCP_PASS_THROUGH_ID_SELECT; 
    			  break;
    		  case UP: 		  		
    			  operationID = AVRCP_PASS_THROUGH_ID_UP; 
    			  break;
		  	case DOWN: 		  		
    			  operationID = AVRCP_PASS_THROUGH_ID_DOWN; 
    			  break;
    		  case LEFT: 		  		
    			  operationID = AVRCP_PASS_THROUGH_ID_LEFT; 
    			  break;
    		  case RIGHT: 		  		
    			  operationID = AVRCP_PASS_THROUGH_ID_RIGHT; 
    			  break;
    		  case RIGHT_UP: 		  		
    			  operationID = AVRCP_PASS_THROUGH_ID_RIGHT_UP; 
    			  break;
    		  case RIGHT_DOWN: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_RIGHT_DOWN; 
    			  break;
    		  case LEFT_UP: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_LEFT_UP; 
    			  break;
    		  case LEFT_DOWN: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_LEFT_DOWN; 
    			  break;
    		  case ROOT_MENU: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_ROOT_MENU; 
    			  break;
    		  case SETUP_MENU: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_SETUP_MENU; 
    			  break;
    		  case CONTENTS_MENU: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_CONTENTS_MENU; 
    			  break;
    		  case FAVORITE_MENU: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_FAVORITE_MENU; 
    			  break;
    		  case EXIT: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_EXIT; 
    			  break;
    		  case NUM_0: 		  		
    			  operationID = AVRCP_PASS_THROUGH_ID_0; 
    			  break;
    		  case NUM_1: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_1; 
    			  break;
    		  case NUM_2: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_2; 
    			  break;
    		  case NUM_3: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_3; 
    			  break;
    		  case NUM_4: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_4; 
    			  break;
    		  case NUM_5: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_5; 
    			  break;
    		  case NUM_6: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_6; 
    			  break;
    		  case NUM_7: 		  		
    			  operationID = AVRCP_PASS_THROUGH_ID_7; 
    			  break;
    		  case NUM_8: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_8; 
    			  break;
    		  case NUM_9: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_9; 
    			  break;
    		  case DOT: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_DOT; 
    			  break;
    		  case ENTER: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_ENTER; 
    			  break;
    		  case CLEAR: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_CLEAR; 
    			  break;
    		  case CHANNEL_UP: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_CHANNEL_UP; 
    			  break;
    		  case CHANNEL_DOWN: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_CHANNEL_DOWN; 
    			  break;
    		  case PREVIOUS_CHANNEL: 		  		
    			  operationID = AVRCP_PASS_THROUGH_ID_PREVIOUS_CHANNEL; 
    			  break;
    		  case SOUND_SELECT: 		  		
    			  operationID = AVRCP_PASS_THROUGH_ID_SOUND_SELECT; 
    			  break;
    		  case INPUT_SELECT: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_INPUT_SELECT; 
    			  break;
    		  case DISPLAY_INFORMATION: 		 
    			  operationID = AVRCP_PASS_THROUGH_ID_DISPLAY_INFORMATION; 
    			  break;
    		  case HELP: 		  		
    			  operationID = AVRCP_PASS_THROUGH_ID_HELP; 
    			  break;
    		  case PAGE_UP: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_PAGE_UP; 
    			  break;
    		  case PAGE_DOWN: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_PAGE_DOWN; 
    			  break;
    		  case POWER: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_POWER; 
    			  break;
    		  case VOLUME_UP: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_VOLUME_UP; 
    			  break;
    		  case VOLUME_DOWN: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_VOLUME_DOWN; 
    			  break;
    		  case MUTE: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_MUTE; 
    			  break;
    		  case PLAY: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_PLAY; 
    			  break;
    		  case STOP: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_STOP; 
    			  break;
    		  case PAUSE: 		  		  
    			  operationID = AVRCP_PASS_THROUGH_ID_PAUSE; 
    			  break;
    		  case RECORD: 		  		  
    			  operationID = AVRCP_PASS_THROUGH_ID_RECORD; 
    			  break;
    		  case REWIND: 		  		  
  	  			  operationID = AVRCP_PASS_THROUGH_ID_REWIND; 
    			  break;
    		  case FAST_FORWARD: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_FAST_FORWARD; 
    			  break;
    		  case EJECT: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_EJECT; 
    			  break;
    		  case FORWARD: 		  		  
    			  operationID = AVRCP_PASS_THROUGH_ID_FORWARD; 
    			  break;
    		  case BACKWARD: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_BACKWARD; 
    			  break;
    		  case ANGLE: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_ANGLE; 
    			  break;
    		  case SUBPICTURE: 		  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_SUBPICTURE; 
    			  break;
    		  case F1: 		  		
    			  operationID = AVRCP_PASS_THROUGH_ID_F1; 
    			  break;
    		  case F2: 		  		
    			  operationID = AVRCP_PASS_THROUGH_ID_F2; 
    			  break;
    		  case F3: 		  		
    			  operationID = AVRCP_PASS_THROUGH_ID_F3; 
    			  break;
    		  case F4: 		  		
    			  operationID = AVRCP_PASS_THROUGH_ID_F4; 
    			  break;
    		  case F5: 		  		
    			  operationID = AVRCP_PASS_THROUGH_ID_F5; 
    			  break;
    		  case VENDOR_UNIQUE: 		  		 
    		  default:  	  		 
    			  operationID = AVRCP_PASS_THROUGH_ID_VENDOR_UNIQUE; 
  				
    		  }
    		  
    		  // PRESSED is sent as false and RELEASED as true. Confirmations are decoded the same
    		  // way, so a round trip keeps the state.
    		  switch(passthroughCommand.stateFlag){
    		  	case PRESSED:
    		  		stateFlag = false;
    		  		break;
    		  	case RELEASED:
    		  	default:
    		  		stateFlag = true;
    		  }
    		  
    		  // operationData is null when the command was built without data.
    		  returnValue = sendRemoteControlPassThroughCommandNative(remoteControlCallbackID, remoteDeviceAddressArray[0],remoteDeviceAddressArray[1],
    				  remoteDeviceAddressArray[2], remoteDeviceAddressArray[3], remoteDeviceAddressArray[4], remoteDeviceAddressArray[5], responseTimeout, commandType,
    				  subunitType, subunitID, operationID, stateFlag, passthroughCommand.operationData);

    	  }
    	  
    	  return returnValue;
      }
      
      /**
       * Rebuilds a pass-through response from the codes in a confirmation and hands it, with the
       * transaction ID and the raw status, to AudioSinkEventCallback. Unknown codes fall to the
       * last enum value of each set: response 0x09 becomes INTERIM, subunit type 0x0C becomes UNIT
       * and operation 0x40 becomes VENDOR_UNIQUE. The status int is passed through without
       * conversion.
       */
      protected void remoteControlPassThroughCommandConfirmationEvent(byte rAddrA, byte rAddrB, byte rAddrC, byte rAddrD, byte rAddrE, byte rAddrF,
    		  byte transactionID,int status,int responseCode, int subunitType,int subunitID,int operationID,boolean stateFlag, byte[] operationData)
      {
    	  EventCallback currentCallbackHandler = callbackHandler;
    	  // These starting values are replaced in each switch, and every switch has a default
    	  // branch.
    	  RemoteControlResponseCode lclResponseCode = RemoteControlResponseCode.CHANGED;
    	  RemoteControlSubunitType lclSubunitType = RemoteControlSubunitType.PANEL;
    	  RemoteControlSubunitID lclSubunitID = RemoteControlSubunitID.INSTANCE_0;
    	  RemoteControlPassThroughOperationID lclOperationID = RemoteControlPassThroughOperationID.SELECT;
    	  RemoteControlPassThroughState lclStateFlag;
    	  
    	  if (currentCallbackHandler != null){
    		  
    		  switch(responseCode){
    		  	case AVRCP_RESPONSE_NOT_IMPLEMENTED:
    		  		lclResponseCode = RemoteControlResponseCode.NOT_IMPLEMENTED;
    		  		break;
    		  	case AVRCP_RESPONSE_ACCEPTED:
    		  		lclResponseCode = RemoteControlResponseCode.ACCEPTED;
    		  		break;
    		  	case AVRCP_RESPONSE_REJECTED:
    		  		lclResponseCode = RemoteControlResponseCode.REJECTED;
    		  		break;
    		  	case AVRCP_RESPONSE_IN_TRANSITION:
    		  		lclResponseCode = RemoteControlResponseCode.IN_TRANSITION;
    		  		break;
    		  	case AVRCP_RESPONSE_STABLE:
    		  		lclResponseCode = RemoteControlResponseCode.STABLE;
    		  		break;
    		  	case AVRCP_RESPONSE_CHANGED:
    		  		lclResponseCode = RemoteControlResponseCode.CHANGED;
    		  		break;
    		  	case AVRCP_RESPONSE_INTERIM:
    		  	default:
    		  		lclResponseCode = RemoteControlResponseCode.INTERIM;
    		  }
    		  
    		  // Same table as the subunit type constants, read in reverse; for example 0x01
    		  // becomes DISC_RECORDER_PLAYER.
    		  switch(subunitType){
    		  	case AVRCP_SUBUNIT_TYPE_VIDEO_MONITOR:
    		  		lclSubunitType = RemoteControlSubunitType.VIDEO_MONITOR;
    		  		break;
    		  	case AVRCP_SUBUNIT_TYPE_DISC_RECORDER_PLAYER:
    		  		lclSubunitType = RemoteControlSubunitType.DISC_RECORDER_PLAYER;
    		  		break;
    		  	case AVRCP_SUBUNIT_TYPE_TAPE_RECORDER_PLAYER:
    		  		lclSubunitType = RemoteControlSubunitType.TAPE_RECORDER_PLAYER;
    		  		break;
    		  	case AVRCP_SUBUNIT_TYPE_TUNER:
    		  		lclSubunitType = RemoteControlSubunitType.TUNER;
    		  		break;
    		  	case AVRCP_SUBUNIT_TYPE_VIDEO_CAMERA:
    		  		lclSubunitType = RemoteControlSubunitType.VIDEO_CAMERA;
    		  		break;
    		  	case AVRCP_SUBUNIT_TYPE_PANEL:
    		  		lclSubunitType = RemoteControlSubunitType.PANEL;
    		  		break;
    		  	case AVRCP_SUBUNIT_TYPE_VENDOR_SPECIFIC:
    		  		lclSubunitType = RemoteControlSubunitType.VENDOR_SPECIFIC;
    		  		break;
    		  	case AVRCP_SUBUNIT_TYPE_EXTENDED:
    		  		lclSubunitType = RemoteControlSubunitType.EXTENDED;
    		  		break;
    		  	case AVRCP_SUBUNIT_TYPE_UNIT:
    		  	default:
    		  		lclSubunitType = RemoteControlSubunitType.UNIT;
    		  }
    		  
    		  // Codes 0x00 to 0x05 map directly; 0x06 and any other value become IGNORE.
    		  switch(subunitID){
    		  	case AVRCP_SUBUNIT_ID_INSTANCE_0:
    		  		lclSubunitID = RemoteControlSubunitID.INSTANCE_0;
	    		  break;
		  		case AVRCP_SUBUNIT_ID_INSTANCE_1:
		  			lclSubunitID = RemoteControlSubunitID.INSTANCE_1;
		  		break;
		  		case AVRCP_SUBUNIT_ID_INSTANCE_2:
		  			lclSubunitID = RemoteControlSubunitID.INSTANCE_2;
		  		break;
		  		case AVRCP_SUBUNIT_ID_INSTANCE_3:
		  			lclSubunitID = RemoteControlSubunitID.INSTANCE_3;
		  		break;
		  		case AVRCP_SUBUNIT_ID_INSTANCE_4:
		  			lclSubunitID = RemoteControlSubunitID.INSTANCE_4;
		  		break;
		  		case AVRCP_SUBUNIT_ID_EXTENDED:
		  			lclSubunitID = RemoteControlSubunitID.EXTENDED;
		  		break;
		  		case AVRCP_SUBUNIT_ID_IGNORE:
		  		default:
		  			lclSubunitID = RemoteControlSubunitID.IGNORE;
	  			break;
    		  }
    		  
    		  // Reverse of the operation mapping in sendRemoteControlCommand; for example 0x2A
    		  // becomes PAUSE and 0x17 becomes NUM_9.
    		  switch(operationID){
    		  	case AVRCP_PASS_THROUGH_ID_SELECT:         
    		  		lclOperationID = RemoteControlPassThroughOperationID.SELECT;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_UP:             
    		  		lclOperationID = RemoteControlPassThroughOperationID.UP;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_DOWN:           
    		  		lclOperationID = RemoteControlPassThroughOperationID.DOWN;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_LEFT:           
    		  		lclOperationID = RemoteControlPassThroughOperationID.LEFT;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_RIGHT:          
    		  		lclOperationID = RemoteControlPassThroughOperationID.RIGHT;  
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_RIGHT_UP:       
    		  		lclOperationID = RemoteControlPassThroughOperationID.RIGHT_UP;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_RIGHT_DOWN:     
    		  		lclOperationID = RemoteControlPassThroughOperationID.RIGHT_DOWN;
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_LEFT_UP:        
    		  		lclOperationID = RemoteControlPassThroughOperationID.LEFT_UP;
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_LEFT_DOWN:      
    		  		lclOperationID = RemoteControlPassThroughOperationID.LEFT_DOWN;
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_ROOT_MENU:      
    		  		lclOperationID = RemoteControlPassThroughOperationID.ROOT_MENU; 
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_SETUP_MENU:     
    		  		lclOperationID = RemoteControlPassThroughOperationID.SETUP_MENU;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_CONTENTS_MENU:  
    		  		lclOperationID = RemoteControlPassThroughOperationID.CONTENTS_MENU;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_FAVORITE_MENU:  
    		  		lclOperationID = RemoteControlPassThroughOperationID.FAVORITE_MENU;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_EXIT:           
    		  		lclOperationID = RemoteControlPassThroughOperationID.EXIT;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_0:              
    		  		lclOperationID = RemoteControlPassThroughOperationID.NUM_0;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_1:              
    		  		lclOperationID = RemoteControlPassThroughOperationID.NUM_1;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_2:              
    		  		lclOperationID = RemoteControlPassThroughOperationID.NUM_2;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_3:              
    		  		lclOperationID = RemoteControlPassThroughOperationID.NUM_3;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_4:              
    		  		lclOperationID = RemoteControlPassThroughOperationID.NUM_4;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_5:              
    		  		lclOperationID = RemoteControlPassThroughOperationID.NUM_5;  
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_6:              
    		  		lclOperationID = RemoteControlPassThroughOperationID.NUM_6;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_7:              
    		  		lclOperationID = RemoteControlPassThroughOperationID.NUM_7;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_8:              
    		  		lclOperationID = RemoteControlPassThroughOperationID.NUM_8;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_9:              
    		  		lclOperationID = RemoteControlPassThroughOperationID.NUM_9;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_DOT:            
    		  		lclOperationID = RemoteControlPassThroughOperationID.DOT;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_ENTER:          
    		  		lclOperationID = RemoteControlPassThroughOperationID.ENTER;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_CLEAR:          
    		  		lclOperationID = RemoteControlPassThroughOperationID.CLEAR;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_CHANNEL_UP:     
    		  		lclOperationID = RemoteControlPassThroughOperationID.CHANNEL_UP;    
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_CHANNEL_DOWN:   
    		  		lclOperationID = RemoteControlPassThroughOperationID.CHANNEL_DOWN;  
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_PREVIOUS_CHANNEL: 
    		  		lclOperationID = RemoteControlPassThroughOperationID.PREVIOUS_CHANNEL;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_SOUND_SELECT:   
    		  		lclOperationID = RemoteControlPassThroughOperationID.SOUND_SELECT;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_INPUT_SELECT:   
    		  		lclOperationID = RemoteControlPassThroughOperationID.INPUT_SELECT; 
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_DISPLAY_INFORMATION: 
    		  		lclOperationID = RemoteControlPassThroughOperationID.DISPLAY_INFORMATION;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_HELP:           
    		  		lclOperationID = RemoteControlPassThroughOperationID.HELP;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_PAGE_UP:        
    		  		lclOperationID = RemoteControlPassThroughOperationID.PAGE_UP;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_PAGE_DOWN:      
    		  		lclOperationID = RemoteControlPassThroughOperationID.PAGE_DOWN;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_POWER:          
    		  		lclOperationID = RemoteControlPassThroughOperationID.POWER;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_VOLUME_UP:      
    		  		lclOperationID = RemoteControlPassThroughOperationID.VOLUME_UP;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_VOLUME_DOWN:    
    		  		lclOperationID = RemoteControlPassThroughOperationID.VOLUME_DOWN;  
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_MUTE:           
    		  		lclOperationID = RemoteControlPassThroughOperationID.MUTE;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_PLAY:           
    		  		lclOperationID = RemoteControlPassThroughOperationID.PLAY;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_STOP:           
    		  		lclOperationID = RemoteControlPassThroughOperationID.STOP;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_PAUSE:          
    		  		lclOperationID = RemoteControlPassThroughOperationID.PAUSE;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_RECORD:         
    		  		lclOperationID = RemoteControlPassThroughOperationID.RECORD;    
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_REWIND:         
    		  		lclOperationID = RemoteControlPassThroughOperationID.REWIND;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_FAST_FORWARD:   
    		  		lclOperationID = RemoteControlPassThroughOperationID.FAST_FORWARD;    
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_EJECT:          
    		  		lclOperationID = RemoteControlPassThroughOperationID.EJECT;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_FORWARD:        
    		  		lclOperationID = RemoteControlPassThroughOperationID.FORWARD;    
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_BACKWARD:       
    		  		lclOperationID = RemoteControlPassThroughOperationID.BACKWARD;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_ANGLE:          
    		  		lclOperationID = RemoteControlPassThroughOperationID.ANGLE;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_SUBPICTURE:     
    		  		lclOperationID = RemoteControlPassThroughOperationID.SUBPICTURE;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_F1:             
    		  		lclOperationID = RemoteControlPassThroughOperationID.F1;    
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_F2:             
    		  		lclOperationID = RemoteControlPassThroughOperationID.F2;    
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_F3:             
    		  		lclOperationID = RemoteControlPassThroughOperationID.F3;    
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_F4:             
    		  		lclOperationID = RemoteControlPassThroughOperationID.F4;    
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_F5:             
    		  		lclOperationID = RemoteControlPassThroughOperationID.F5;    
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_VENDOR_UNIQUE: 
    		  	default:
    		  		lclOperationID = RemoteControlPassThroughOperationID.VENDOR_UNIQUE;
    		  		break;
    		  }
    		  
    		  // false means PRESSED and true means RELEASED, matching how sendRemoteControlCommand
    		  // encodes the state.
    		  lclStateFlag = !stateFlag?RemoteControlPassThroughState.PRESSED:RemoteControlPassThroughState.RELEASED;
    		  
    		  // Uses the package-private constructor so the received subunit fields are kept; the
    		  // data array is cloned when it is not null.
    		  RemoteControlPassThroughResponse passThroughResponse = new RemoteControlPassThroughResponse(lclResponseCode,lclSubunitType,
    				  lclSubunitID,lclOperationID,lclStateFlag,operationData);
    		  
    		  // The cast holds because the constructor accepted only an AudioSinkEventCallback.
    		  // Exceptions from the address constructor or the handler are printed.
    		  try
    		  {
        	    ((AudioSinkEventCallback)currentCallbackHandler).remoteControlPassThroughCommandConfirmationEvent(new BluetoothAddress(rAddrA, rAddrB, rAddrC, rAddrD, rAddrE,rAddrF), transactionID, status, passThroughResponse);
          	  } 
    		  catch(Exception exception){
    			exception.printStackTrace();
    		  }
      	  }
      	  
      }
      
      /**
       * Delivers one encoded audio frame to the sink handler. The array is passed on as received,
       * without copying.
       */
      protected void encodedAudioStreamDataEvent(int streamDataEventsHandlerID, final byte[] rawAudioDataFrame)
      {
         EventCallback currentCallbackHandler;

         currentCallbackHandler = callbackHandler;

         if(currentCallbackHandler != null)
         {
            try
            {
               ((AudioSinkEventCallback)currentCallbackHandler).encodedAudioStreamDataEvent(rawAudioDataFrame);
            }
            catch(Exception exception)
            {
               exception.printStackTrace();
            }
         }
      }

      /**
       * Adds the sink-only events: encoded audio frames, and confirmations of sent pass-through
       * commands with their transaction ID and raw status.
       */
      public static interface AudioSinkEventCallback extends EventCallback
      {
         public void encodedAudioStreamDataEvent(final byte[] rawAudioDataFrame);
         public void remoteControlPassThroughCommandConfirmationEvent(BluetoothAddress remoteDeviceAddress, byte transactionID, int status, RemoteControlPassThroughResponse response);
      }
   }

   /**
    * Source-side manager. It registers as SERVER_TYPE_SOURCE, sends encoded audio data and
    * pass-through responses, and receives pass-through command indications through
    * AudioSourceEventCallback.
    */
   public static final class AudioSourceManager extends AUDM
   {
      /**
       * Protected access on a final class limits construction to code in this package.
       */
      protected AudioSourceManager(boolean isRawDataSupported, boolean remoteControlSupported, AudioSourceEventCallback callbackHandler) throws BluetopiaPMException
      {
         super(SERVER_TYPE_SOURCE, isRawDataSupported, remoteControlSupported, callbackHandler);
      }

      /**
       * audioCallbackID holds the data registration ID only when the manager was built with
       * isRawDataSupported; otherwise it holds the event registration ID, and after dispose it is
       * -1.
       */
      public int sendEncodedAudioData(final byte[] rawAudioDataFrame)
      {
         /* Send the encoded audio data to the remote device.                */
         return(sendEncodedAudioDataNative(audioCallbackID, rawAudioDataFrame));
      }
      
      /**
       * Answers an indication received through remoteControlPassThroughCommandIndicationEvent,
       * which supplies the transactionID to pass back. Returns -1 without calling native for
       * non-pass-through responses.
       */
      public int sendRemoteControlResponse(final BluetoothAddress remoteDeviceAddress, byte transactionID, RemoteControlResponse response){
    	  // Follows the mapping in sendRemoteControlCommand, with the response code in place of
    	  // the command type.
    	  byte[] remoteDeviceAddressArray = remoteDeviceAddress.internalByteArray();
    	  int responseCode = AVRCP_RESPONSE_NOT_IMPLEMENTED;
    	  int subunitType = AVRCP_SUBUNIT_TYPE_PANEL;
    	  int subunitID = AVRCP_SUBUNIT_ID_INSTANCE_0;
    	  int operationID = AVRCP_PASS_THROUGH_ID_SELECT;
    	  boolean stateFlag = true;
    	  int returnValue = -1;
    	  
    	  // Every RemoteControlResponseCode has its own case; for example ACCEPTED becomes 0x01
    	  // and CHANGED 0x05. A null code throws NullPointerException.
    	  switch(response.responseCode){
    	  	case NOT_IMPLEMENTED:
    	  		responseCode = AVRCP_RESPONSE_NOT_IMPLEMENTED;
    	  		break;
    	  	case ACCEPTED:
    	  		responseCode = AVRCP_RESPONSE_ACCEPTED;
    	  		break;
    	  	case REJECTED:
    	  		responseCode = AVRCP_RESPONSE_REJECTED;
    	  		break;
    	  	case IN_TRANSITION:
    	  		responseCode = AVRCP_RESPONSE_IN_TRANSITION;
    	  		break;
    	  	case STABLE:
    	  		responseCode = AVRCP_RESPONSE_STABLE;
    	  		break;
    	  	case CHANGED:
    	  		responseCode = AVRCP_RESPONSE_CHANGED;
    	  		break;
    	  	case INTERIM:
    	  	default:
    	  		responseCode = AVRCP_RESPONSE_INTERIM;
    	  }
    	  
    	  // Same subunit type table as for commands; for example VIDEO_CAMERA becomes 0x04.
    	  switch(response.subunitType){
	  	  	case VIDEO_MONITOR:
		  		subunitType = AVRCP_SUBUNIT_TYPE_VIDEO_MONITOR;
		  		break;
		  	case DISC_RECORDER_PLAYER:
		  		subunitType = AVRCP_SUBUNIT_TYPE_DISC_RECORDER_PLAYER;
		  		break;
		  	case TAPE_RECORDER_PLAYER:
		  		subunitType = AVRCP_SUBUNIT_TYPE_TAPE_RECORDER_PLAYER;
		  		break;
		  	case TUNER:
		  		subunitType = AVRCP_SUBUNIT_TYPE_TUNER;
		  		break;
		  	case VIDEO_CAMERA:
		  		subunitType = AVRCP_SUBUNIT_TYPE_VIDEO_CAMERA;
		  		break;
		  	case PANEL:
		  		subunitType = AVRCP_SUBUNIT_TYPE_PANEL;
		  		break;
		  	case VENDOR_SPECIFIC:
		  		subunitType = AVRCP_SUBUNIT_TYPE_VENDOR_SPECIFIC;
		  		break;
		  	case EXTENDED:
		  		subunitType = AVRCP_SUBUNIT_TYPE_EXTENDED;
		  		break;
		  	case UNIT:
		  	default:
		  		subunitType = AVRCP_SUBUNIT_TYPE_UNIT;
    	  }
    	  
    	  // Same subunit ID table as for commands; for example EXTENDED becomes 0x05.
    	  switch(response.subunitID){
	  		case INSTANCE_0:
	  			subunitID = AVRCP_SUBUNIT_ID_INSTANCE_0;
	  			break;
	  		case INSTANCE_1:
  	  			subunitID = AVRCP_SUBUNIT_ID_INSTANCE_1;
  	  			break;
	  		case INSTANCE_2:
	  			subunitID = AVRCP_SUBUNIT_ID_INSTANCE_2;
	  			break;
	  		case INSTANCE_3:
	  			subunitID = AVRCP_SUBUNIT_ID_INSTANCE_3;
	  			break;
	  		case INSTANCE_4:
	  			subunitID = AVRCP_SUBUNIT_ID_INSTANCE_4;
	  			break;
	  		case EXTENDED:
	  			subunitID = AVRCP_SUBUNIT_ID_EXTENDED;
	  			break;
	  		case IGNORE:
	  		default:
	  			subunitID = AVRCP_SUBUNIT_ID_IGNORE;
    	  }
    	  
    	  // The private type tag guards the cast, as in sendRemoteControlCommand.
    	  if (response.type == RemoteControlResponse.REMOTE_CONTROL_RESPONSE_TYPE_PASSTHROUGH){
    		  RemoteControlPassThroughResponse passthroughResponse = (RemoteControlPassThroughResponse) response;
    		  
    		  // One case per operation, in constant order; for example STOP becomes 0x29.
    		  switch(passthroughResponse.operationID){
  	  			case SELECT: 		  		
  	  				operationID = AVRCP_PASS_THROUGH_ID_SELECT; 
  	  				break;
  	  			case UP: 		  		
  	  				operationID = AVRCP_PASS_THROUGH_ID_UP; 
  	  				break;
  			  	case DOWN: 		  		
  	  				operationID = AVRCP_PASS_THROUGH_ID_DOWN; 
  	  				break;
  	  			case LEFT: 		  		
  	  				operationID = AVRCP_PASS_THROUGH_ID_LEFT; 
  	  				break;
  	  			case RIGHT: 		  		
  	  				operationID = AVRCP_PASS_THROUGH_ID_RIGHT; 
  	  				break;
  	  			case RIGHT_UP: 		  		
  	  				operationID = AVRCP_PASS_THROUGH_ID_RIGHT_UP; 
  	  				break;
  	  			case RIGHT_DOWN: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_RIGHT_DOWN; 
  	  				break;
  	  			case LEFT_UP: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_LEFT_UP; 
  	  				break;
  	  			case LEFT_DOWN: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_LEFT_DOWN; 
  	  				break;
  	  			case ROOT_MENU: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_ROOT_MENU; 
  	  				break;
  	  			case SETUP_MENU: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_SETUP_MENU; 
  	  				break;
  	  			case CONTENTS_MENU: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_CONTENTS_MENU; 
  	  				break;
  	  			case FAVORITE_MENU: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_FAVORITE_MENU; 
  	  				break;
  	  			case EXIT: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_EXIT; 
  	  				break;
  	  			case NUM_0: 		  		
  	  				operationID = AVRCP_PASS_THROUGH_ID_0; 
  	  				break;
  	  			case NUM_1: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_1; 
  	  				break;
  	  			case NUM_2: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_2; 
  	  				break;
  	  			case NUM_3: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_3; 
  	  				break;
  	  			case NUM_4: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_4; 
  	  				break;
  	  			case NUM_5: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_5; 
  	  				break;
  	  			case NUM_6: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_6; 
  	  				break;
  	  			case NUM_7: 		  		
  	  				operationID = AVRCP_PASS_THROUGH_ID_7; 
  	  				break;
  	  			case NUM_8: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_8; 
  	  				break;
  	  			case NUM_9: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_9; 
  	  				break;
  	  			case DOT: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_DOT; 
  	  				break;
  	  			case ENTER: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_ENTER; 
  	  				break;
  	  			case CLEAR: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_CLEAR; 
  	  				break;
  	  			case CHANNEL_UP: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_CHANNEL_UP; 
  	  				break;
  	  			case CHANNEL_DOWN: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_CHANNEL_DOWN; 
  	  				break;
  	  			case PREVIOUS_CHANNEL: 		  		
  	  				operationID = AVRCP_PASS_THROUGH_ID_PREVIOUS_CHANNEL; 
  	  				break;
  	  			case SOUND_SELECT: 		  		
  	  				operationID = AVRCP_PASS_THROUGH_ID_SOUND_SELECT; 
  	  				break;
  	  			case INPUT_SELECT: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_INPUT_SELECT; 
  	  				break;
  	  			case DISPLAY_INFORMATION: 		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_DISPLAY_INFORMATION; 
  	  				break;
  	  			case HELP: 		  		
  	  				operationID = AVRCP_PASS_THROUGH_ID_HELP; 
  	  				break;
  	  			case PAGE_UP: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_PAGE_UP; 
  	  				break;
  	  			case PAGE_DOWN: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_PAGE_DOWN; 
  	  				break;
  	  			case POWER: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_POWER; 
  	  				break;
  	  			case VOLUME_UP: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_VOLUME_UP; 
  	  				break;
  	  			case VOLUME_DOWN: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_VOLUME_DOWN; 
  	  				break;
  	  			case MUTE: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_MUTE; 
  	  				break;
  	  			case PLAY: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_PLAY; 
  	  				break;
  	  			case STOP: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_STOP; 
  	  				break;
  	  			case PAUSE: 		  		  
  	  				operationID = AVRCP_PASS_THROUGH_ID_PAUSE; 
  	  				break;
  	  			case RECORD: 		  		  
  	  				operationID = AVRCP_PASS_THROUGH_ID_RECORD; 
  	  				break;
  	  			case REWIND: 		  		  
	  	  			operationID = AVRCP_PASS_THROUGH_ID_REWIND; 
    	  			break;
  	  			case FAST_FORWARD: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_FAST_FORWARD; 
  	  				break;
  	  			case EJECT: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_EJECT; 
  	  				break;
  	  			case FORWARD: 		  		  
  	  				operationID = AVRCP_PASS_THROUGH_ID_FORWARD; 
  	  				break;
  	  			case BACKWARD: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_BACKWARD; 
  	  				break;
  	  			case ANGLE: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_ANGLE; 
  	  				break;
  	  			case SUBPICTURE: 		  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_SUBPICTURE; 
  	  				break;
  	  			case F1: 		  		
  	  				operationID = AVRCP_PASS_THROUGH_ID_F1; 
  	  				break;
  	  			case F2: 		  		
  	  				operationID = AVRCP_PASS_THROUGH_ID_F2; 
  	  				break;
  	  			case F3: 		  		
  	  				operationID = AVRCP_PASS_THROUGH_ID_F3; 
  	  				break;
  	  			case F4: 		  		
  	  				operationID = AVRCP_PASS_THROUGH_ID_F4; 
  	  				break;
  	  			case F5: 		  		
  	  				operationID = AVRCP_PASS_THROUGH_ID_F5; 
  	  				break;
  	  			case VENDOR_UNIQUE: 		  		 
  	  			default:  	  		 
  	  				operationID = AVRCP_PASS_THROUGH_ID_VENDOR_UNIQUE; 
  				
    		  }
    		  
    		  // PRESSED is sent as false and RELEASED as true, the same encoding used for
    		  // commands.
    		  switch(passthroughResponse.stateFlag){
  		  		case PRESSED:
					stateFlag = false;
					break;
  		  		case RELEASED:
  		  		default:
  		  			stateFlag = true;
    		  }
    		  
    		  // transactionID is passed through unchanged, together with remoteControlCallbackID,
    		  // which is -1 if remote control was not requested.
    		  returnValue = sendRemoteControlPassThroughResponseNative(remoteControlCallbackID, remoteDeviceAddressArray[0],remoteDeviceAddressArray[1],
    				  remoteDeviceAddressArray[2], remoteDeviceAddressArray[3], remoteDeviceAddressArray[4], remoteDeviceAddressArray[5], transactionID, responseCode,
    				  subunitType, subunitID, operationID, stateFlag, passthroughResponse.operationData);

    	  }
    	  
    	  return returnValue;
      }
      
      /**
       * Decodes an incoming pass-through command with the same fallbacks as the sink confirmation
       * and hands it, with the transaction ID, to AudioSourceEventCallback. The handler can answer
       * through sendRemoteControlResponse with the same transaction ID, building the response with
       * the constructor that copies a command.
       */
      protected void remoteControlPassThroughCommandIndicationEvent(byte rAddrA, byte rAddrB, byte rAddrC, byte rAddrD, byte rAddrE, byte rAddrF,byte transactionID
			   ,int commandType,int subunitType,int subunitID,int operationID,boolean stateFlag, byte[] operationData) 
      {
    	  EventCallback currentCallbackHandler = callbackHandler;
    	  RemoteControlCommandType lclCommandType = RemoteControlCommandType.CONTROL;
    	  RemoteControlSubunitType lclSubunitType = RemoteControlSubunitType.PANEL;
    	  RemoteControlSubunitID lclSubunitID = RemoteControlSubunitID.INSTANCE_0;
    	  RemoteControlPassThroughOperationID lclOperationID = RemoteControlPassThroughOperationID.SELECT;
    	  RemoteControlPassThroughState lclStateFlag;
    	  
    	  if (currentCallbackHandler != null){
    		  
    		  // Command type codes 0 to 3 map directly; 4 and every unknown code, such as 7,
    		  // become GENERAL_INQUIRY.
    		  switch(commandType){
    		  	case AVRCP_CTYPE_CONTROL:
    		  		lclCommandType = RemoteControlCommandType.CONTROL;
    		  		break;
    		  	case AVRCP_CTYPE_STATUS:
    		  		lclCommandType = RemoteControlCommandType.STATUS;
    		  		break;
    		  	case AVRCP_CTYPE_SPECIFIC_INQUIRY:
    		  		lclCommandType = RemoteControlCommandType.SPECIFIC_INQUIRY;
    		  		break;
    		  	case AVRCP_CTYPE_NOTIFY:
    		  		lclCommandType = RemoteControlCommandType.NOTIFY;
    		  		break;
    		  	case AVRCP_CTYPE_GENERAL_INQUIRY:
    		  	default:
    		  		lclCommandType = RemoteControlCommandType.GENERAL_INQUIRY;
    		  }
    		  
    		  // Reverse of the subunit type table; for example 0x05 becomes PANEL and 0x0F becomes
    		  // UNIT.
    		  switch(subunitType){
    		  	case AVRCP_SUBUNIT_TYPE_VIDEO_MONITOR:
    		  		lclSubunitType = RemoteControlSubunitType.VIDEO_MONITOR;
    		  		break;
    		  	case AVRCP_SUBUNIT_TYPE_DISC_RECORDER_PLAYER:
    		  		lclSubunitType = RemoteControlSubunitType.DISC_RECORDER_PLAYER;
    		  		break;
    		  	case AVRCP_SUBUNIT_TYPE_TAPE_RECORDER_PLAYER:
    		  		lclSubunitType = RemoteControlSubunitType.TAPE_RECORDER_PLAYER;
    		  		break;
    		  	case AVRCP_SUBUNIT_TYPE_TUNER:
    		  		lclSubunitType = RemoteControlSubunitType.TUNER;
    		  		break;
    		  	case AVRCP_SUBUNIT_TYPE_VIDEO_CAMERA:
    		  		lclSubunitType = RemoteControlSubunitType.VIDEO_CAMERA;
    		  		break;
    		  	case AVRCP_SUBUNIT_TYPE_PANEL:
    		  		lclSubunitType = RemoteControlSubunitType.PANEL;
    		  		break;
    		  	case AVRCP_SUBUNIT_TYPE_VENDOR_SPECIFIC:
    		  		lclSubunitType = RemoteControlSubunitType.VENDOR_SPECIFIC;
    		  		break;
    		  	case AVRCP_SUBUNIT_TYPE_EXTENDED:
    		  		lclSubunitType = RemoteControlSubunitType.EXTENDED;
    		  		break;
    		  	case AVRCP_SUBUNIT_TYPE_UNIT:
    		  	default:
    		  		lclSubunitType = RemoteControlSubunitType.UNIT;
    		  }
    		  
    		  // Codes 0x00 to 0x05 map directly; 0x06 and any other value become IGNORE.
    		  switch(subunitID){
    		  	case AVRCP_SUBUNIT_ID_INSTANCE_0:
    		  		lclSubunitID = RemoteControlSubunitID.INSTANCE_0;
	    		  break;
		  		case AVRCP_SUBUNIT_ID_INSTANCE_1:
		  			lclSubunitID = RemoteControlSubunitID.INSTANCE_1;
		  		break;
		  		case AVRCP_SUBUNIT_ID_INSTANCE_2:
		  			lclSubunitID = RemoteControlSubunitID.INSTANCE_2;
		  		break;
		  		case AVRCP_SUBUNIT_ID_INSTANCE_3:
		  			lclSubunitID = RemoteControlSubunitID.INSTANCE_3;
		  		break;
		  		case AVRCP_SUBUNIT_ID_INSTANCE_4:
		  			lclSubunitID = RemoteControlSubunitID.INSTANCE_4;
		  		break;
		  		case AVRCP_SUBUNIT_ID_EXTENDED:
		  			lclSubunitID = RemoteControlSubunitID.EXTENDED;
		  		break;
		  		case AVRCP_SUBUNIT_ID_IGNORE:
		  		default:
		  			lclSubunitID = RemoteControlSubunitID.IGNORE;
	  			break;
    		  }
    		  
    		  // Reverse of the operation table; for example 0x28 becomes PLAY and 0x39 becomes
    		  // VENDOR_UNIQUE.
    		  switch(operationID){
    		  	case AVRCP_PASS_THROUGH_ID_SELECT:         
    		  		lclOperationID = RemoteControlPassThroughOperationID.SELECT;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_UP:             
    		  		lclOperationID = RemoteControlPassThroughOperationID.UP;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_DOWN:           
    		  		lclOperationID = RemoteControlPassThroughOperationID.DOWN;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_LEFT:           
    		  		lclOperationID = RemoteControlPassThroughOperationID.LEFT;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_RIGHT:          
    		  		lclOperationID = RemoteControlPassThroughOperationID.RIGHT;  
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_RIGHT_UP:       
    		  		lclOperationID = RemoteControlPassThroughOperationID.RIGHT_UP;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_RIGHT_DOWN:     
    		  		lclOperationID = RemoteControlPassThroughOperationID.RIGHT_DOWN;
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_LEFT_UP:        
    		  		lclOperationID = RemoteControlPassThroughOperationID.LEFT_UP;
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_LEFT_DOWN:      
    		  		lclOperationID = RemoteControlPassThroughOperationID.LEFT_DOWN;
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_ROOT_MENU:      
    		  		lclOperationID = RemoteControlPassThroughOperationID.ROOT_MENU; 
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_SETUP_MENU:     
    		  		lclOperationID = RemoteControlPassThroughOperationID.SETUP_MENU;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_CONTENTS_MENU:  
    		  		lclOperationID = RemoteControlPassThroughOperationID.CONTENTS_MENU;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_FAVORITE_MENU:  
    		  		lclOperationID = RemoteControlPassThroughOperationID.FAVORITE_MENU;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_EXIT:           
    		  		lclOperationID = RemoteControlPassThroughOperationID.EXIT;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_0:              
    		  		lclOperationID = RemoteControlPassThroughOperationID.NUM_0;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_1:              
    		  		lclOperationID = RemoteControlPassThroughOperationID.NUM_1;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_2:              
    		  		lclOperationID = RemoteControlPassThroughOperationID.NUM_2;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_3:              
    		  		lclOperationID = RemoteControlPassThroughOperationID.NUM_3;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_4:              
    		  		lclOperationID = RemoteControlPassThroughOperationID.NUM_4;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_5:              
    		  		lclOperationID = RemoteControlPassThroughOperationID.NUM_5;  
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_6:              
    		  		lclOperationID = RemoteControlPassThroughOperationID.NUM_6;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_7:              
    		  		lclOperationID = RemoteControlPassThroughOperationID.NUM_7;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_8:              
    		  		lclOperationID = RemoteControlPassThroughOperationID.NUM_8;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_9:              
    		  		lclOperationID = RemoteControlPassThroughOperationID.NUM_9;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_DOT:            
    		  		lclOperationID = RemoteControlPassThroughOperationID.DOT;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_ENTER:          
    		  		lclOperationID = RemoteControlPassThroughOperationID.ENTER;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_CLEAR:          
    		  		lclOperationID = RemoteControlPassThroughOperationID.CLEAR;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_CHANNEL_UP:     
    		  		lclOperationID = RemoteControlPassThroughOperationID.CHANNEL_UP;    
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_CHANNEL_DOWN:   
    		  		lclOperationID = RemoteControlPassThroughOperationID.CHANNEL_DOWN;  
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_PREVIOUS_CHANNEL: 
    		  		lclOperationID = RemoteControlPassThroughOperationID.PREVIOUS_CHANNEL;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_SOUND_SELECT:   
    		  		lclOperationID = RemoteControlPassThroughOperationID.SOUND_SELECT;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_INPUT_SELECT:   
    		  		lclOperationID = RemoteControlPassThroughOperationID.INPUT_SELECT; 
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_DISPLAY_INFORMATION: 
    		  		lclOperationID = RemoteControlPassThroughOperationID.DISPLAY_INFORMATION;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_HELP:           
    		  		lclOperationID = RemoteControlPassThroughOperationID.HELP;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_PAGE_UP:        
    		  		lclOperationID = RemoteControlPassThroughOperationID.PAGE_UP;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_PAGE_DOWN:      
    		  		lclOperationID = RemoteControlPassThroughOperationID.PAGE_DOWN;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_POWER:          
    		  		lclOperationID = RemoteControlPassThroughOperationID.POWER;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_VOLUME_UP:      
    		  		lclOperationID = RemoteControlPassThroughOperationID.VOLUME_UP;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_VOLUME_DOWN:    
    		  		lclOperationID = RemoteControlPassThroughOperationID.VOLUME_DOWN;  
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_MUTE:           
    		  		lclOperationID = RemoteControlPassThroughOperationID.MUTE;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_PLAY:           
    		  		lclOperationID = RemoteControlPassThroughOperationID.PLAY;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_STOP:           
    		  		lclOperationID = RemoteControlPassThroughOperationID.STOP;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_PAUSE:          
    		  		lclOperationID = RemoteControlPassThroughOperationID.PAUSE;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_RECORD:         
    		  		lclOperationID = RemoteControlPassThroughOperationID.RECORD;    
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_REWIND:         
    		  		lclOperationID = RemoteControlPassThroughOperationID.REWIND;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_FAST_FORWARD:   
    		  		lclOperationID = RemoteControlPassThroughOperationID.FAST_FORWARD;    
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_EJECT:          
    		  		lclOperationID = RemoteControlPassThroughOperationID.EJECT;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_FORWARD:        
    		  		lclOperationID = RemoteControlPassThroughOperationID.FORWARD;    
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_BACKWARD:       
    		  		lclOperationID = RemoteControlPassThroughOperationID.BACKWARD;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_ANGLE:          
    		  		lclOperationID = RemoteControlPassThroughOperationID.ANGLE;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_SUBPICTURE:     
    		  		lclOperationID = RemoteControlPassThroughOperationID.SUBPICTURE;   
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_F1:             
    		  		lclOperationID = RemoteControlPassThroughOperationID.F1;    
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_F2:             
    		  		lclOperationID = RemoteControlPassThroughOperationID.F2;    
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_F3:             
    		  		lclOperationID = RemoteControlPassThroughOperationID.F3;    
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_F4:             
    		  		lclOperationID = RemoteControlPassThroughOperationID.F4;    
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_F5:             
    		  		lclOperationID = RemoteControlPassThroughOperationID.F5;    
    		  		break;
    		  	case AVRCP_PASS_THROUGH_ID_VENDOR_UNIQUE: 
    		  	default:
    		  		lclOperationID = RemoteControlPassThroughOperationID.VENDOR_UNIQUE;
    		  		break;
    		  }
    		  
    		  // false means PRESSED and true means RELEASED, the reverse of the encoding in
    		  // sendRemoteControlResponse.
    		  lclStateFlag = !stateFlag?RemoteControlPassThroughState.PRESSED:RemoteControlPassThroughState.RELEASED;
    		  
    		  // The package-private constructor keeps the received command type and subunit fields
    		  // instead of the public defaults.
    		  RemoteControlPassThroughCommand passThroughCommand = new RemoteControlPassThroughCommand(lclCommandType,lclSubunitType,lclSubunitID,lclOperationID,lclStateFlag,operationData);
    		  
    		  // The cast holds because the constructor accepted only an AudioSourceEventCallback.
    		  // Exceptions from the address constructor or the handler are printed.
    		  try
    		  {
        	    ((AudioSourceEventCallback)currentCallbackHandler).remoteControlPassThroughCommandIndicationEvent(new BluetoothAddress(rAddrA, rAddrB, rAddrC, rAddrD, rAddrE,rAddrF), transactionID, passThroughCommand);
          	  } 
    		  catch(Exception exception){
    			exception.printStackTrace();
    		  }
      	  }
      	  
      }
    
      /**
       * Adds the source-only event: an incoming pass-through command, with the transaction ID to
       * answer it with.
       */
      public static interface AudioSourceEventCallback extends EventCallback
      {
    	public void remoteControlPassThroughCommandIndicationEvent(BluetoothAddress remoteDeviceAddress, byte transactionID, RemoteControlPassThroughCommand command);
      }
   }
}
