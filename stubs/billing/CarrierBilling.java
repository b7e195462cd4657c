package billing;

/**
 * STAND-IN for carrier billing (the SMS payment service a phone operator runs). That service is
 * not rebuilt here: this stand-in sends nothing and always answers unpaid.
 */
public class CarrierBilling
{
	/** Asks the carrier to charge price for the offer at point; true when paid. */
	public boolean charge(final int price, final int point) {
		return false;
	}
}
