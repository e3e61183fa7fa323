package oracle.forms.ui;

/**
 * The SB_ constants are the property ids passed as propId. Each id names one status bar value: a
 * message or byte count, the busy state, or a text string.
 */
public interface StatusBarInterface 
{
  /** Number of incoming messages */
  int SB_MSGS_IN                = 1;
  
  /** Number of outgoing messages */
  int SB_MSGS_OUT               = 2;
  
  /** Total number of messages */
  int SB_MSGS_TOTAL             = 3;
  
  /** Number of bytes incoming */
  int SB_BYTES_IN               = 4;
  
  /** Number of bytes outgoing */
  int SB_BYTES_OUT              = 5;
  
  /** Total number of bytes sent (in both directions) */
  int SB_BYTES_TOTAL            = 6;
  
  /** Number of network round trips */
  int SB_ROUND_TRIPS            = 7;
  
  /** Busy state */
  int SB_BUSY		              = 8;

  /** The Status Bar message text string */
  int SB_MESSAGE                = 9;

  /** The Status bar hint text string */
  int SB_HINT                   = 10;

  /** The Status bar accelerator text */
  int SB_ACC_TEXT               = 11;

  /**
   * Returns the current value of the status bar property named by propId.
   */
  public Object getStatusBarProperty(int propId);
  
  public void setStatusBarProperty(int propId, Object obj);

}
