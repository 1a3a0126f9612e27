/*
 * Runs a profile edit screen: it loads the user's profile through a presenter, fills a form with
 * it, checks the two name fields and sends the edited profile or new images back through the
 * presenter. In onViewCreated, npProfile is restored from the saved Bundle, then the presenter is
 * built, the widgets and bus are wired, and only then is getProfile called, whose answer comes
 * back in onGetProfile. npProfile is the shared state: the gender, birth and job category pickers
 * write into it as the user chooses, and the save button copies the text fields into it before
 * sending. Image changes go through a chain: a click sets imageSelectProcesses, the user picks
 * gallery or camera, RxImagePicker returns a Uri, CropImage crops it to a fixed size, and
 * onActivityResult hands the crop to onImagePicked. onImagePicked reads imageSelectProcesses again
 * to choose the preview and the upload call.
 */
package com.mellatro.academia.ui.profile

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry

import com.crashlytics.android.Crashlytics
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mlsdev.rximagepicker.RxImagePicker
import com.mlsdev.rximagepicker.Sources
import com.mellatro.academia.R
import com.mellatro.academia.extension.*
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.NPProfile
import com.mellatro.academia.params.Constants
import com.mellatro.academia.params.Size
import com.mellatro.academia.ui.common.data.ContextMenuParam
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.common.view.AcToolbar
import com.mellatro.academia.ui.common.widget.ContextMenuDialogFragment
import com.mellatro.academia.ui.common.widget.YearMonthPickerDialog
import com.mellatro.academia.ui.profile.data.ImageSelectProcesses
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.LabelValueMenuEvent
import com.mellatro.academia.util.observer.event.UpdateProfileEvent
import com.mellatro.academia.util.user.AcademiaUserManager
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.trello.rxlifecycle3.components.support.RxFragment
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.subscribeBy
import jp.wasabeef.picasso.transformations.CropCircleTransformation
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

/**
 * Implements TextWatcher so that edits to the name fields recheck them, Pikkel for saving
 * npProfile across recreation, and EasyPermissions callbacks for the camera permission; error
 * display is delegated to ErrorHandlerDelegate.
 */
class ProfileEditFragment : RxFragment(), ProfileEditContract.View,
    TextWatcher, Pikkel by PikkelDelegate(),
    EasyPermissions.PermissionCallbacks, ErrorHandler by ErrorHandlerDelegate() {

    companion object {
        fun create() = ProfileEditFragment()
        const val RC_CAMERA = 122
        /**
         * Positions in the R.array.select_image_menu_list dialog, compared against the position
         * that showSelectThenPickImage receives.
         */
        private const val SELECTION_GALLERY = 0
        private const val SELECTION_CAMERA = 1

        /**
         * Each Size serves both as the fixed crop aspect ratio and as the largest output size in
         * requestCrop.
         */
        private val PROFILE_ICON = Size(Constants.PROFILE_ICON_WIDTH, Constants.PROFILE_ICON_HEIGHT)
        private val PROFILE_COVER = Size(Constants.PROFILE_COVER_WIDTH, Constants.PROFILE_COVER_HEIGHT)
    }

    override val kodein by kodein()

    private val manager by instance<AcademiaUserManager>()
    private val imageFacade by instance<ImageFacade>()
    private val bus by instance<RxBus>()

    private lateinit var presenter: ProfileEditContract.Presenter

    /**
     * Pikkel-backed, so it is written in onSaveInstanceState and read back by
     * restoreInstanceState; it holds NPProfile.empty() until onGetProfile replaces it.
     */
    private var npProfile by state(NPProfile.empty())

    private var iconUri: Uri? = null
    private var coverUri: Uri? = null
    /**
     * Index shared by npProfile.genderLabelArray and npProfile.sexes; it starts at 0, is set from
     * the loaded profile, and preselects the gender dialog.
     */
    private var lastGenderPosition: Int = 0
    /**
     * Remembers which image the pending pick is for, because the result returns later through
     * onActivityResult; cropSize and onImagePicked both branch on it.
     */
    private var imageSelectProcesses =
        ImageSelectProcesses.NONE

    private var registry: LifecycleRegistry? = null


    /**
     * Casts the superclass lifecycle to LifecycleRegistry once and keeps it, so later calls and
     * bindLifecycle use the same registry.
     */
    override fun getLifecycle(): LifecycleRegistry {
        return registry ?: run {
            registry = super.getLifecycle() as LifecycleRegistry
            return registry!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With a null container the safe call returns null, so the fragment gets no view.
        return container?.inflate(R.layout.fragment_edit_profile)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restoring first means the listeners and presenter see the saved npProfile; the presenter
        // must exist before initUIComponents and getProfile because it is lateinit and both use
        // it.
        restoreInstanceState(savedInstanceState)

        initPresenter()
        initUIComponents()
        initBus()
        presenter.getProfile()
    }

    /**
     * Only the crop activity's result is handled: success passes the cropped Uri on, a crop error
     * is logged to Crashlytics, and cancel or any other request code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                val result = CropImage.getActivityResult(data)
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        onImagePicked(result.uri)
                    }
                    CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {
                        Crashlytics.logException(result.error)
                    }
                    else -> {
                    }
                }
            }
            else -> {
            }
        }
    }

    override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Each edit of the first or last name reruns the check that enables or disables the save
     * button.
     */
    override fun afterTextChanged(editable: Editable?) {
        nameValidation()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions turns the raw result into onPermissionsGranted/onPermissionsDenied calls
        // and runs the @AfterPermissionGranted method for RC_CAMERA.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    ///////////////////////////////////////////////////////////////////////////
    // callbacks
    ///////////////////////////////////////////////////////////////////////////

    override fun onFailed(error: HttpErrorResponse) {
        val layout = requireView().findViewById<ConstraintLayout>(R.id.container)
        // The lambda gets the error text, reveals the generic error layout and puts the text in
        // its title.
        showError(layout, error, {
            val errorLayout = requireView().findViewById<ConstraintLayout>(R.id.genericError)
            errorLayout.show()
            val textView = requireView().findViewById<TextView>(R.id.emptyTitle)
            textView.text = it
        })
    }

    /**
     * After showing the message, posts UpdateProfileEvent so other bus subscribers can reload the
     * profile.
     */
    override fun showSuccess(resId: Int) {
        requireView().findViewById<ConstraintLayout>(R.id.container).showMessage(getString(resId))
        bus.send(UpdateProfileEvent())
    }

    override fun onGetProfile(profile: NPProfile) {
        npProfile = profile
        // The form is filled before the gender index is copied, and the copy keeps the gender
        // dialog opening on the loaded choice.
        initProfileContents()
        lastGenderPosition = npProfile.genderPosition
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {}

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {}

    override fun showProgress() {}

    override fun hideProgress() {}

    override fun onComplete() {
        // Posts the update event before finishing the host activity; with no activity attached,
        // only the event is sent.
        bus.send(UpdateProfileEvent())
        activity?.apply {
            finish()
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private
    ///////////////////////////////////////////////////////////////////////////

    private fun initPresenter() {
        presenter = ProfileEditPresenter(this)
    }

    private fun initUIComponents() {
        requireView().findViewById<AcToolbar>(R.id.toolbar).apply {
            showBackButton { requireActivity().onBackPressed() }
            showRightButton(R.string.saveProfile) {
                // Only the five text fields are read here, each with emoji stripped; gender, birth
                // and job category were already written into npProfile by their pickers. The
                // button is disabled by nameValidation while either name is empty.
                npProfile.lastName = requireView().findViewById<EditText>(R.id.lastNameEdit).text.toString().stripEmoji()
                npProfile.firstName = requireView().findViewById<EditText>(R.id.firstNameEdit).text.toString().stripEmoji()
                npProfile.company = requireView().findViewById<EditText>(R.id.companyEdit).text.toString().stripEmoji()
                npProfile.title = requireView().findViewById<EditText>(R.id.titleEdit).text.toString().stripEmoji()
                npProfile.profile = requireView().findViewById<EditText>(R.id.selfIntroductionEdit).text.toString().stripEmoji()
                presenter.updateProfile(npProfile)
            }
            setTitle(getString(R.string.profileEditTitle))
        }
        requireView().findViewById<ConstraintLayout>(R.id.coverArea).setOnNotTwiceClickListener { _ ->
            imageSelectProcesses =
                ImageSelectProcesses.SELECT_PROFILE_COVER
            showSelectThenPickImage()
        }
        requireView().findViewById<ConstraintLayout>(R.id.profileIconLayout).setOnNotTwiceClickListener { _ ->
            imageSelectProcesses =
                ImageSelectProcesses.SELECT_PROFILE_ICON
            showSelectThenPickImage()
        }
        requireView().findViewById<ConstraintLayout>(R.id.genderLayout).setOnNotTwiceClickListener {
            activity?.run {
                // A null label array gives an empty dialog. The chosen position indexes sexes for
                // both the label shown and the value stored, so with a null sexes list both become
                // null.
                showSingleSelectCheckDialogByStringArray(
                    npProfile.genderLabelArray?.toTypedArray() ?: emptyArray(),
                    lastGenderPosition
                ) { position ->
                    lastGenderPosition = position
                    requireView().findViewById<TextView>(R.id.genderText).apply {
                        text = npProfile.sexes?.get(lastGenderPosition)?.label
                        setTextColor(ContextCompat.getColor(requireContext(), R.color.acTextColorMain))
                    }
                    npProfile.sex = npProfile.sexes?.get(lastGenderPosition)?.value
                }
            }
        }

        requireView().findViewById<ConstraintLayout>(R.id.birthLayout).setOnNotTwiceClickListener {
            fragmentManager?.run {
                val yearMonthDialog: YearMonthPickerDialog
                // An empty profile opens the picker with no preset; otherwise a missing year or
                // month is passed as -1.
                if (npProfile.isEmpty) {
                    yearMonthDialog = YearMonthPickerDialog.create()
                } else {
                    yearMonthDialog =
                            YearMonthPickerDialog.create(npProfile.birthYear ?: -1, npProfile.birthMonth ?: -1)
                }


                // Year and month are stored and shown exactly as the listener gives them, so 1990
                // and 4 become birthYear 1990, birthMonth 4 and the text "1990/4".
                yearMonthDialog.showDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, _ ->
                    npProfile.birthYear = year
                    npProfile.birthMonth = month
                    requireView().findViewById<TextView>(R.id.birthText).apply {
                        text = "$year/$month"
                        setTextColor(ContextCompat.getColor(requireContext(), R.color.acTextColorMain))
                    }
                })
            }
        }

        requireView().findViewById<ConstraintLayout>(R.id.jobCategoryLayout).setOnNotTwiceClickListener {
            // Opens the label-value menu for npProfile; the user's choice returns through
            // LabelValueMenuEvent in initBus, not through this dialog.
            val contextMenu = ContextMenuParam(ContextMenuParam.ContextMenuType.LABEL_VALUE, npProfile = npProfile)
            val dialog = ContextMenuDialogFragment.create(contextMenu)
            dialog.showDialog(requireFragmentManager())
        }
        // Keep the scroll container from stealing touches while the self introduction is scrolled
        requireView().findViewById<EditText>(R.id.selfIntroductionEdit).setOnTouchListener { view, event ->
            if (view.id == R.id.selfIntroductionEdit) {
                view.parent.requestDisallowInterceptTouchEvent(true)
                // Masking the action drops the pointer index bits, so only a real up gesture gives
                // interception back to the parent. Returning false lets the EditText still handle
                // the event itself.
                if (event.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_UP)
                    view.parent.requestDisallowInterceptTouchEvent(false)
            }
            return@setOnTouchListener false
        }
    }

    private fun initBus() {
        // Filtered to LabelValueMenuEvent and bound to the fragment lifecycle, so the subscription
        // ends with the fragment; events are delivered on the main thread.
        bus.toFilteredObservable(LabelValueMenuEvent::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy(
                onNext = {
                    Handler().post {
                        // Posting through a Handler delays the update to a later pass of the main
                        // loop. The label is shown and the value is what the save button later
                        // sends as jobCategory.
                        requireView().findViewById<TextView>(R.id.jobCategoryText).text =
                            (it as LabelValueMenuEvent).labelValue.label
                        npProfile.jobCategory = it.labelValue.value
                    }
                }
            )
    }

    private fun initProfileContents() {

        manager.self.let {
            // A verified name makes both name fields unfocusable and shows the real-name notice;
            // otherwise the notice is hidden.
            if (it.isNameVerified) {
                requireView().findViewById<EditText>(R.id.lastNameEdit).isFocusable = false
                requireView().findViewById<EditText>(R.id.firstNameEdit).isFocusable = false
                requireView().findViewById<ConstraintLayout>(R.id.realNameLayout).show()
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.realNameLayout).gone()
            }
            // The icon comes from the user manager's own record, while the cover comes from the
            // loaded profile's coverPath.
            requireView().findViewById<ImageView>(R.id.userIcon)
                .loadCircle(imageFacade, it.displayIcon, ImageFacade.AttributeData.ofUser())
            requireView().findViewById<ImageView>(R.id.coverImg).loadWithNoCache(imageFacade, npProfile.coverPath)
        }

        requireView().findViewById<EditText>(R.id.lastNameEdit).setText(npProfile.lastName)
        requireView().findViewById<EditText>(R.id.firstNameEdit).setText(npProfile.firstName)

        requireView().findViewById<TextView>(R.id.genderText).apply {
            text = npProfile.genderLabelValue?.label
        }

        // Both parts must be present; with only a year or only a month, the not-set text is shown.
        val birthTextLine = if (npProfile.birthYear != null && npProfile.birthMonth != null) {
            "${npProfile.birthYear}/${npProfile.birthMonth}"
        } else {
            getString(R.string.not_set)
        }
        requireView().findViewById<TextView>(R.id.birthText).apply {
            text = birthTextLine
        }


        requireView().findViewById<EditText>(R.id.companyEdit).setText(npProfile.company)
        requireView().findViewById<EditText>(R.id.titleEdit).setText(npProfile.title)
        requireView().findViewById<TextView>(R.id.jobCategoryText).apply {
            text = npProfile.jobCategoryLabelValue?.label
        }
        requireView().findViewById<EditText>(R.id.selfIntroductionEdit).setText(npProfile.profile)

        // The watchers are attached after the initial setText calls, so filling the form does not
        // trigger a check per field; one explicit check follows.
        requireView().findViewById<EditText>(R.id.firstNameEdit).addTextChangedListener(this)
        requireView().findViewById<EditText>(R.id.lastNameEdit).addTextChangedListener(this)
        nameValidation()
    }

    /**
     * Both fields are checked on every call, so both errors can show at once; the save button is
     * enabled, and coloured as enabled, only when neither name is empty.
     */
    private fun nameValidation() {

        var validFlag = true

        if (requireView().findViewById<EditText>(R.id.firstNameEdit).text.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.firstNameError).show()
            requireView().findViewById<TextView>(R.id.firstNameError).text = getString(R.string.please_input)
            validFlag = false
        } else {
            requireView().findViewById<TextView>(R.id.firstNameError).gone()
        }

        if (requireView().findViewById<EditText>(R.id.lastNameEdit).text.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.lastNameError).show()
            requireView().findViewById<TextView>(R.id.lastNameError).text = getString(R.string.please_input)
            validFlag = false
        } else {
            requireView().findViewById<TextView>(R.id.lastNameError).gone()
        }

        val color = if (validFlag) R.color.acTextColorMain else R.color.acTextColorMainDisabled
        requireView().findViewById<AcToolbar>(R.id.toolbar).apply {
            findViewById<Button>(R.id.rightButton).isEnabled = validFlag
            findViewById<Button>(R.id.rightButton).setTextColor(ContextCompat.getColor(requireContext(), color))
        }


    }

    private fun showSelectThenPickImage() {
        // Gallery is preselected; position 0 picks from the gallery, 1 goes through the camera
        // permission path, and any other position does nothing.
        requireActivity().showSingleSelectCheckDialog(R.array.select_image_menu_list, SELECTION_GALLERY) { position ->
            when (position) {
                SELECTION_GALLERY -> requestImage(Sources.GALLERY)
                SELECTION_CAMERA -> pickImageFromCamera()
            }
        }
    }

    /**
     * Without the permission, the request is made with an empty rationale; after a grant,
     * EasyPermissions calls this method again, which then finds the permission and opens the
     * camera.
     */
    @AfterPermissionGranted(RC_CAMERA)
    private fun pickImageFromCamera() {
        if (EasyPermissions.hasPermissions(requireContext(), Manifest.permission.CAMERA)) {
            requestImage(Sources.CAMERA)
        } else {
            EasyPermissions.requestPermissions(
                this,
                "",
                RC_CAMERA, Manifest.permission.CAMERA
            )
        }
    }

    private fun requestImage(source: Sources) {
        fragmentManager?.run {
            // A picked Uri goes straight to cropping; a picker error shows R.string.imagePickError
            // on the container if the fragment still has a view.
            RxImagePicker.with(this).requestImage(source, "")
                .subscribe(
                    {
                        requestCrop(it)
                    },
                    {
                        val layout = view?.findViewById<ConstraintLayout>(R.id.container)
                        layout?.showError(getString(R.string.imagePickError))
                    }
                )
        }
    }

    private fun requestCrop(uri: Uri) {
        // With imageSelectProcesses at NONE, cropSize is null and no crop starts. Starting with
        // this fragment sends the result to its onActivityResult; RESIZE_INSIDE fits the output
        // within width by height.
        cropSize()?.apply {
            CropImage.activity(uri).setGuidelines(CropImageView.Guidelines.ON)
                .setFixAspectRatio(true)
                .setAspectRatio(width, height)
                .setRequestedSize(width, height, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
                .start(requireContext(), this@ProfileEditFragment)
        }
    }

    /**
     * Maps the pending target to its fixed size: icon to PROFILE_ICON, cover to PROFILE_COVER,
     * anything else to null.
     */
    private fun cropSize(): Size? = when (imageSelectProcesses) {
        ImageSelectProcesses.SELECT_PROFILE_ICON -> PROFILE_ICON
        ImageSelectProcesses.SELECT_PROFILE_COVER -> PROFILE_COVER
        else -> null
    }

    private fun onImagePicked(result: Uri) {
        // Each branch shows the cropped image locally through Picasso, as a circle for the icon,
        // before the presenter uploads it; NONE leaves the screen unchanged.
        when (imageSelectProcesses) {
            ImageSelectProcesses.SELECT_PROFILE_ICON -> {
                Picasso.get().load(result).fit().centerCrop()
                    .transform(CropCircleTransformation()).into(requireView().findViewById<ImageView>(R.id.userIcon))
                iconUri = result
                presenter.updateProfileIcon(result)
            }
            ImageSelectProcesses.SELECT_PROFILE_COVER -> {
                Picasso.get().load(result).fit().centerCrop().into(requireView().findViewById<ImageView>(R.id.coverImg))

                coverUri = result
                presenter.updateProfileCover(result)
            }
            ImageSelectProcesses.NONE -> Unit
        }
    }

    /**
     * Nothing is released here beyond the superclass; the bus subscription ends through
     * bindToLifecycle.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
