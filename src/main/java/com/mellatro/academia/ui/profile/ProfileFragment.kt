/*
 * Shows a user's profile in a RecyclerView, fetching either the signed-in user's own profile or
 * another user's. onViewCreated runs a fixed sequence: restore saved state, read the User argument
 * on first creation only, build the presenter, wire the list, toolbar and click callbacks,
 * subscribe to profile update events, then fetch. The presenter answers through onGetUserProfile
 * or onFailed, and a failure's retry fetches again. The user field is kept across recreation by
 * the Pikkel state delegate, so the argument is not reread after a restore.
 */
package com.mellatro.academia.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.User
import com.mellatro.academia.model.UserProfile
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.common.view.AcToolbar
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.event.EventActivity
import com.mellatro.academia.ui.eventlist.participated.ParticipatedEventListActivity
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.UpdateProfileEvent
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.components.support.RxFragment
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.Kodein
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

class ProfileFragment : RxFragment(), Pikkel by PikkelDelegate(), ErrorHandler by ErrorHandlerDelegate(), ProfileContract.View {

	companion object {
		private const val KEY_USER = "user"

		/**
		 * Stores the user as a parcelable argument under KEY_USER, which initArguments reads back
		 * on first creation.
		 */
		fun create(user: User): ProfileFragment {
			return ProfileFragment().apply {
				arguments = Bundle().apply {
					putParcelable(KEY_USER, user)
				}
			}
		}
	}

	override val kodein: Kodein by kodein()

	/**
	 * Starts as User.empty(), is saved and restored through the state delegate, and is replaced
	 * whenever a profile arrives.
	 */
	private var user: User by state(User.empty())

	/* injected fields */

	private val bus: RxBus by instance()
	private val kvs: KVSClient by instance()
	private val manager: AcademiaUserManager by instance()

	/* fields */

	private lateinit var presenter: ProfileContract.Presenter
	private lateinit var adapter: ProfileAdapter
	private lateinit var registry: LifecycleRegistry

	/**
	 * Caches the registry from super on first access, so every bindLifecycle call adds observers
	 * to the same registry.
	 */
	override fun getLifecycle(): LifecycleRegistry {
		if (!::registry.isInitialized) {
			registry = super.getLifecycle() as LifecycleRegistry
		}
		return registry
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
		container?.inflate(R.layout.fragment_profile)

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Restoring comes first because initArguments skips the argument when saved state exists,
		// so a user updated by onGetUserProfile survives recreation.
		restoreInstanceState(savedInstanceState)
		initArguments(savedInstanceState)
		initPresenter()
		// The adapter must be built before getProfile, because onGetUserProfile and onFailed use
		// the lateinit adapter.
		initUIComponents()
		initBus()
		getProfile()
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		saveInstanceState(outState)
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	override fun bindLifecycle(observer: LifecycleObserver) {
		lifecycle.addObserver(observer)
	}

	override fun showProgress() {
	}

	override fun hideProgress() {
	}

	override fun onFailed(error: HttpErrorResponse) {
		val container = requireView().findViewById<ConstraintLayout>(R.id.container)
		// The first lambda shows the error inside the list; the second is the retry, which
		// refetches with the same self-or-other choice.
		showError(container, error, { adapter.showGenericError(it) }, { getProfile() })
	}

	/**
	 * Storing the returned user means later refetches and the participated-events click use it; a
	 * null displayIcon is passed as an empty string.
	 */
	override fun onGetUserProfile(userProfile: UserProfile, user: User, coverPath: String) {
		this.user = user
		adapter.initList(
			userProfile = userProfile,
			user = user,
			iconPath = user.displayIcon.orEmpty(),
			coverPath = coverPath
		)
	}

	private fun initArguments(savedInstanceState: Bundle?) {
		if (savedInstanceState == null) {
			// A missing argument falls back to User.empty().
			user = arguments?.getParcelable(KEY_USER) ?: User.empty()
		}
	}

	private fun initPresenter() {
		presenter = ProfilePresenter(this)
	}

	private fun initUIComponents() {
		adapter = ProfileAdapter(requireContext())
		requireView().findViewById<RecyclerView>(R.id.list).apply {
			overScrollMode = View.OVER_SCROLL_NEVER
			layoutManager = NoInitScrollLinearLayoutManager(requireContext())
		}
		requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter
		adapter.setEventClickCallback { event, _ ->
			EventActivity.start(this, event)
		}
		adapter.setParticipatedEventsClickCallback {
			ParticipatedEventListActivity.start(this, user)
		}
		requireView().findViewById<AcToolbar>(R.id.toolbar).apply {
			showBackButton {
				activity?.onBackPressed()
			}
			setTitle(getString(R.string.profileTitle))
			// The edit button appears only on the user's own non-professor profile, and this check
			// runs once, when the toolbar is set up.
			if (manager.self.uid == user.uid && !user.isProfessor) {
				showSpecifiedRightButton(R.string.editProfile, R.drawable.bg_button_dark_gray) {
					// The confirmation is shown on every tap until it is accepted once; cancelling
					// leaves the flag unset.
					if (kvs.userDomestic.shownProfileEditConfirm) {
						ProfileEditActivity.start(this@ProfileFragment)
					} else {
						showProfileEditConfirm()
					}
				}
			}
		}
	}

	private fun initBus() {
		// Each UpdateProfileEvent refetches the profile with the same self-or-other choice as
		// getProfile. The subscription ends with the fragment lifecycle.
		bus.toFilteredObservable(UpdateProfileEvent::class)
			.bindToLifecycle(this)
			.observeOnMainThread()
			.subscribeBy(
				onNext = {
					getProfile()
				}
			)
	}

	private fun getProfile() {
		// For example, the signed-in user viewing their own profile gets getSelfProfile, but a
		// professor viewing their own profile gets getUserProfile.
		if (manager.self.uid == user.uid && !user.isProfessor) {
			presenter.getSelfProfile(user.uid)
		} else {
			presenter.getUserProfile(user.uid)
		}
	}

	private fun showProfileEditConfirm() {
		val builder = AlertDialog.Builder(requireActivity()).apply {
			setMessage(getString(R.string.profile_edit_alert))
			setPositiveButton(getString(android.R.string.ok)) { dialog, _ ->
				ProfileEditActivity.start(this@ProfileFragment)
				// The flag is set only on OK, so later taps open the editor directly.
				kvs.userDomestic.shownProfileEditConfirm = true
				dialog.dismiss()
			}
			setNegativeButton(getString(android.R.string.cancel)) { dialog, _ -> dialog.dismiss() }
		}
		builder.create().show()
	}
}
