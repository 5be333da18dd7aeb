/*
 * Hosts the barcode scanning screen. It keeps a ScanBarcodeModel across recreation, forwards
 * start, resume, pause and stop to ScanBarcodeViewHolder, and shows each scanned code in
 * ConfirmViewHolder. The camera is resumed only when the camera permission is held at onResume,
 * and a denied request leaves the screen. Confirming a code returns it to the caller as a
 * RESULT_OK intent extra and finishes.
 */
package cz.quatano.android.scanbarcode.view

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.SurfaceView
import android.view.View

import cz.quatano.android.scanbarcode.Logger
import cz.quatano.android.scanbarcode.PermissionSolverFactory
import cz.quatano.android.scanbarcode.R
import cz.quatano.android.scanbarcode.model.ScanBarcodeModel
import cz.quatano.android.scanbarcode.viewholder.ConfirmViewHolder
import cz.quatano.android.scanbarcode.viewholder.ICameraViewHolderCallback
import cz.quatano.android.scanbarcode.viewholder.ScanBarcodeViewHolder
import cz.quatano.kraps.IPermissionSolver
import cz.quatano.kraps.Permission
import cz.quatano.kraps.RationalizedTypeNoDialog

import java.lang.ref.WeakReference

class ScanBarcodeActivity : AppCompatActivity()
{
	private val permissionSolver: IPermissionSolver = PermissionSolverFactory().createPermissionSolver()
    private lateinit var dataModel: ScanBarcodeModel
	private lateinit var scanBarcodeViewHolder: ScanBarcodeViewHolder
	private lateinit var confirmViewHolder: ConfirmViewHolder
	private lateinit var surfaceView: SurfaceView

	private val cameraCallback = object : ICameraViewHolderCallback
	{
		override fun onCameraPaused()
		{
		}

		override fun onCameraResumed()
		{
		}

		override fun onBarCodeScanned(code: String)
		{
			// runOnUiThread makes the view update run on the main thread, whichever thread
			// delivers the code.
			runOnUiThread { bindConfirmViewHolder(code) }
		}

	}

	@SuppressLint("MissingPermission")
	private val permissionCallback: (Boolean) -> Unit = { isGranted: Boolean ->
		if (!isGranted)
		{
			onBackPressed()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)

        // Skip loading if our data model is already initialized
        if(!::dataModel.isInitialized){
            // Loading data model class from cached instance or creating a new class
            dataModel = savedInstanceState?.getParcelable(STATE_DATA_MODEL) ?: ScanBarcodeModel()
        }

		setContentView(R.layout.scanbarcode_activity_scan)
		// Registered before the askForPermission call made in onResume.
		permissionSolver.registerActivity(this)

        val logger = Logger(ScanBarcodeViewHolder.TAG)
		scanBarcodeViewHolder = ScanBarcodeViewHolder(logger, this, dataModel, findViewById<FlashButton>(R.id.button_flash))

		confirmViewHolder = ConfirmViewHolder(findViewById(R.id.confirmView))

		surfaceView = findViewById(R.id.surfaceView)

		// Fails at once if the theme gives no action bar, since the up button and title need one.
		val supportActionBar = supportActionBar ?: throw IllegalArgumentException("Required value was null.")
		supportActionBar.setDisplayHomeAsUpEnabled(true)
        supportActionBar.setTitle(R.string.scanbarcode_scanActivity_title)

		// Shows the code kept in the model, so a recreated activity displays its last scan again.
		bindConfirmViewHolder(dataModel.lastScannedBarCode)
	}

	/**
	 * Up navigation behaves like back and always reports the event as handled.
	 */
	override fun onSupportNavigateUp(): Boolean =
		let{ onBackPressed() ; return true }
	
	override fun onStart()
	{
		super.onStart()
		scanBarcodeViewHolder.onStart(cameraCallback)
	}

	override fun onResume()
	{
		super.onResume()

		val permission = Permission.CAMERA
		// Asked on every resume; the solver gets only a WeakReference, and the permissionCallback
		// field keeps the lambda alive as long as the activity.
		permissionSolver.askForPermission(permission, RationalizedTypeNoDialog(), WeakReference(permissionCallback))

		// The camera starts only if the permission is already held at this point; otherwise this
		// call starts nothing.
		if (permissionSolver.isPermissionGranted(permission))
		{
			scanBarcodeViewHolder.onResume(surfaceView)
		}
	}

	override fun onPause()
	{
		super.onPause()
		scanBarcodeViewHolder.onPause()
	}

	override fun onStop()
	{
		super.onStop()
		scanBarcodeViewHolder.onStop()
	}

	/**
	 * The framework handles the result first, then permissionSolver receives the same arguments.
	 */
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
			.also { permissionSolver.onRequestPermissionsResult(requestCode, permissions, grantResults) }


	/**
	 * Saves the model under STATE_DATA_MODEL, where onCreate reads it back.
	 */
	override fun onSaveInstanceState(outState: Bundle?) =
		super.onSaveInstanceState(outState)
    		.also { outState?.putParcelable(STATE_DATA_MODEL, dataModel) }

	fun bindConfirmViewHolder(scannedCode: String)
	{
		// The listener captures this code, so confirming returns the code shown at bind time.
		confirmViewHolder.bind(scannedCode, View.OnClickListener { setResultAndFinish(scannedCode) })
	}

	private fun setResultAndFinish(code: String)
	{
		val returnIntent = Intent()
		returnIntent.putExtra(RESULT_KEY_SCAN, code)
		// The caller reads the code from the RESULT_KEY_SCAN extra of the result intent.
		setResult(AppCompatActivity.RESULT_OK, returnIntent)
		finish()
	}


	companion object
	{
        private const val STATE_DATA_MODEL = "STATE_DATA_MODEL"

		/** Use this key to receive scanned barcode from you Intent. */
		const val RESULT_KEY_SCAN = "SCANNED_RESULT"
	}
}
