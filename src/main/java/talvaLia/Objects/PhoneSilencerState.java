package talvaLia.Objects;

/**
 * <code>public enum PhoneSilencerState</code> defines the various silencer
 * state values:
 * <ul>
 *   <li>SILENCED - the phone is silenced</li>
 *   <li>UNSILENCED - the phone is unsilenced</li>
 * </ul>
 */
public enum PhoneSilencerState {
	
	/**
	 * Only these two states exist, so a switch over this enum needs just these cases.
	 */
	SILENCED,
	UNSILENCED

	
}
