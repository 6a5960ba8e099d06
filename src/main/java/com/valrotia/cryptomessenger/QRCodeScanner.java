package com.valrotia.cryptomessenger;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * QR code scanning activity based on CaptureActivity
 */
public class QRCodeScanner extends CaptureActivity
{
}
