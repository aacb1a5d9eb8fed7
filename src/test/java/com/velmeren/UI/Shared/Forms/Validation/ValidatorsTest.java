/*
 * Tests the form validators under Robolectric. Each test builds validators directly and checks
 * accepted and refused inputs, including blank and null values, which pass when the first
 * constructor argument is false.
 */
package com.velmeren.UI.Shared.Forms.Validation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ValidatorsTest {
    @Test
    public void cardNumberPassesTheLuhnCheckOnly() {
        CreditCardNumberValidator card = new CreditCardNumberValidator(true);
        // Luhn sum for 4111 1111 1111 1111: the doubled digits give 8 plus seven 2s, 22, and the
        // others eight 1s, 8, for 30, a multiple of 10; ending in 2 makes 31, which fails.
        assertTrue(card.validate("4111 1111 1111 1111"));
        // Dashes are accepted as separators like spaces, but a letter fails.
        assertTrue(card.validate("5500-0000-0000-0004"));
        assertFalse(card.validate("4111 1111 1111 1112"));
        assertFalse(card.validate("4111a11111111111"));
        // "42" passes the Luhn sum (4 doubled is 8, plus 2 is 10) yet is refused, so a length rule
        // applies as well.
        assertFalse(card.validate("42"));
        assertFalse(card.validate(" "));
        assertTrue(new CreditCardNumberValidator(false).validate(""));
    }

    @Test
    public void phoneNumbersAreNorthAmerican() {
        PhoneNumberValidator phone = new PhoneNumberValidator(true);
        assertTrue(phone.validate("(518) 555-0111"));
        assertTrue(phone.validate("+1 518 555 0111"));
        // An area code starting with 0 or an exchange starting with 1 is refused, as are fewer
        // than ten digits.
        assertFalse(phone.validate("018 555 0111"));
        assertFalse(phone.validate("518 155 0111"));
        assertFalse(phone.validate("518-555-011"));
        assertFalse(phone.validate(null));
        // Digits are counted, not characters: "(518) 555-0111" has 14 characters but 10 digits and
        // passes, while "555-0111" has 7 digits and fails.
        PhoneLengthValidator length = new PhoneLengthValidator(false, 10, 11);
        assertTrue(length.validate(""));
        assertTrue(length.validate("(518) 555-0111"));
        assertFalse(length.validate("555-0111"));
    }

    @Test
    public void emailsAndRequiredValues() {
        // Surrounding spaces do not make an address invalid.
        assertTrue(new EmailValidator().validate(" ada@example.com "));
        assertFalse(new EmailValidator().validate("ada@example"));
        assertFalse(new EmailValidator().validate("ada example.com"));
        assertFalse(new EmailValidator().validate(""));
        assertTrue(new OptionalEmailValidator().validate(""));
        assertTrue(new OptionalEmailValidator().validate(null));
        assertFalse(new OptionalEmailValidator().validate("ada@"));
        assertFalse(new NonEmptyStringValidator().validate("   "));
        assertFalse(new NonEmptyObjectValidator().validate(Collections.emptyList()));
        assertTrue(new NonEmptyObjectValidator().validate(3));
        assertFalse(new NonZeroValidator().validate(0.0));
        // With bounds 1 and 10, 10.01 is above the upper limit; with a null upper bound, 1 passes,
        // so the lower bound is inclusive.
        assertFalse(new NumberValidator(1, 10).validate(10.01));
        assertTrue(new NumberValidator(1, null).validate(1));
    }

    @Test
    public void expirationDateHoldsThroughItsMonth() {
        FutureDateValidator expiry = new FutureDateValidator(true);
        Calendar calendar = Calendar.getInstance();
        // The first day of the current month still passes and a day in the previous month fails,
        // so an expiry date holds through its whole month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        assertTrue(expiry.validate(calendar.getTime()));
        calendar.add(Calendar.MONTH, -1);
        assertFalse(expiry.validate(calendar.getTime()));
        assertFalse(expiry.validate(null));
        assertTrue(new FutureDateValidator(false).validate(null));
    }
}
