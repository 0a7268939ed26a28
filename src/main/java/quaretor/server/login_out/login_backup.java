/*
 * Client-side account operations: register and validate, sign in, forgot password, sign out, set
 * or change the password, and switch backup. Each method calls AccountApi or SigningApi, reports
 * outcomes by posting integer codes through MSG_Code to the shared MyHandler, and writes results
 * into tbParam or tbSecurity through Infos.W_db_Open. register_opearion stores a password under
 * LoginPass, and SendValidate later reads it back to send with the validation code, so they must
 * run in that order. gcmID, IsJPush and mContext are static, so they are shared by all instances
 * and overwritten by the newest one.
 */
package quaretor.server.login_out;

import android.content.ContentValues;
import android.content.Context;
import android.os.Message;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.api.SigningApi;
import com.melrato.keybutler.ota.model.PrivateAccount;
import com.melrato.keybutler.ota.model.PublicAccount;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.SignInData;
import com.melrato.keybutler.ota.model.SignUpData;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.AppInfos;

import java.security.SecureRandom;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.ota.OTA_Data_Process;

public class login_backup {

	private String email;
	private String UserNM;
	private boolean IsPassword;
	private boolean IsBackup;
	/**
	 * Set by register_opearion, login and the sign-in path of SendValidate; UpdateDB resets it to
	 * "".
	 */
	public static String gcmID = "";
	private String tempPassword = "";
	private static Context mContext;
	/**
	 * login sets this from the push-registration result; the sign-up path of SendValidate uses
	 * whatever value an earlier call left.
	 */
	public static boolean IsJPush;
	
	/**
	 * Posts code 75, the same code login posts when it starts.
	 */
	public Runnable ShowMsgUI = new Runnable() {
		public void run() {
			MSG_Code(75);
		}
	};

	public login_backup(String NM, String mEmail, boolean mIsPassword,
			boolean mIsBackup, Context context) {
		this.mContext = context;
		this.email = mEmail;
		this.UserNM = NM;
		this.IsPassword = mIsPassword;
		this.IsBackup = mIsBackup;
	}

	public Result register_opearion(String code, boolean isRegister) {
		ResultWithData<PublicAccount> resultPublicAccount = AccountApi
				.getPublicInfo(email);
		// public account has already exist

		boolean isAccountExist = false;
		if (resultPublicAccount.result == Result.SUCCESS) {
			isAccountExist = true;
			// The random temporary password has six digits: nextInt(899999) yields 0 to 899998, so
			// adding 100000 gives 100000 to 999998.
			if (code.equals(""))
				tempPassword = Integer.toString(new SecureRandom()
						.nextInt(899999) + 100000);
			else
				tempPassword = code;
		}

		// For an unknown account with a code, any lookup result other than REQUEST_DATA_INVALID
		// ends the call and is returned unchanged; REQUEST_DATA_INVALID continues to registration.
		if (!isAccountExist && !code.equals(""))
			if (resultPublicAccount.result != Result.REQUEST_DATA_INVALID) {
				return resultPublicAccount.result;
			}
		// //////////Get Public Account info/////////////
		PublicAccount resultAccount = resultPublicAccount.data;
		// If the account has a custom password, code 14 is posted and null is returned, so callers
		// must handle null. Without one, a non-register call returns SIGN_UP_NO_PASSWORD. With no
		// account data, the flow goes on.
		if (resultAccount != null)
			if (resultAccount.customPassword) {
				MSG_Code(14);
				return null;
			} else {
				if (!isRegister)
					return Result.SIGN_UP_NO_PASSWORD;
			}
		// //////////Get Public Account info/////////////

		ResultWithData<String> resultGCM = SigningApi
				.getGcmRegistrationId(mContext);

		// A failed push-registration lookup posts code 18, but the flow continues and gcmID still
		// takes resultGCM.data.
		if (resultGCM.result != Result.SUCCESS) {
			MSG_Code(18);
		}
		gcmID = resultGCM.data;

		// send validation code

		Result result = SigningApi.sendValidationCode(email);
		if (result == Result.SUCCESS) {
			MyHandler.CloseMsg();
			ContentValues data = new ContentValues();
			// LoginPass gets tempPassword for an existing account, otherwise the code argument;
			// SendValidate reads it back as the password.
			data.put("LoginPass", isAccountExist ? tempPassword : code);
			Infos.singleton().W_db_Open("Update", "", null, mContext, false,
					data, "tbParam");

		} else
			MSG_Code(18);

		return result;
	}

	public Result SendValidate(String code, boolean isLogin) {

		tempPassword = Infos.singleton(mContext).getLoginPass();
		Result result;
		if (isLogin) {// login
			SignInData signInData = new SignInData();
			// Only the sign-in path reloads gcmID and IsJPush from Infos; the sign-up path relies
			// on the static values left by earlier calls.
			gcmID = Infos.singleton().get_GCMID();
			IsJPush = Infos.singleton().getJPush_GCM();

			signInData.email = email;
			signInData.password = tempPassword;
			signInData.push_token = gcmID;
			signInData.app_version = AppInfos.getAppVersionName(mContext);
			signInData.code = code;
			if (IsJPush)
				signInData.push_service = "jpush";
			signInData.app_branch = 0;

			ResultWithData<PrivateAccount> signInResult = SigningApi
					.signIn(signInData);

			// On REQUEST_DATA_INVALID, code 78 is posted first, then one code picked by the first
			// matching error substring. For example, "Validation expired" posts 78 then 41; an
			// error matching none posts only 78.
			if (signInResult.result == Result.REQUEST_DATA_INVALID) {
				MSG_Code(78);
				if (signInResult.error.contains("Validation not exists")) {
					MSG_Code(36);
				} else if (signInResult.error.contains("Validation not correct")) {
					MSG_Code(36);
				} else if (signInResult.error.contains("Validation expired")) {
					MSG_Code(41);
				} else if (signInResult.error.contains("Not valid password")) {
					MSG_Code(17);
				} else if (signInResult.error
						.contains("Not valid protocol version")) {
					MSG_Code(97);
				} else if (signInResult.error.contains("Not valid app version")) {
					MSG_Code(97);
				}
			} else if (signInResult.result == Result.SUCCESS) {
				PrivateAccount NewSignInResult = signInResult.data;
				// On success the account is stored with flags false and true, and UpdateDB writes
				// IsPassword "1".
				Infos.singleton(mContext).signInOrSignUp(NewSignInResult, gcmID,
						false, true);
				UpdateDB(NewSignInResult, "1");
			}
			result = signInResult.result;
		} else {// register
			SignUpData signUpData = new SignUpData();
			signUpData.email = email;
			signUpData.code = code;
			signUpData.password = tempPassword;
			signUpData.push_token = gcmID;
			signUpData.app_username = UserNM;
			signUpData.app_version = AppInfos.getAppVersionName(mContext);
			signUpData.backup = IsBackup;
			signUpData.custom_password = IsPassword;
			if (IsJPush)
				signUpData.push_service = "jpush";
			signUpData.app_branch = 0;

			ResultWithData<PrivateAccount> signUpResult = SigningApi
					.signUp(signUpData);
			if (signUpResult.result == Result.REQUEST_DATA_INVALID) {
				MSG_Code(78);
				// Unlike sign-in, a missing validation on sign-up posts only code 78.
				if (signUpResult.error.contains("Validation not exists")) {
					// no further message for a missing validation
				} else if (signUpResult.error
						.contains("Validation not correct")) {
					MSG_Code(36);
				} else if (signUpResult.error.contains("Validation expired")) {
					MSG_Code(41);
				} else if (signUpResult.error
						.contains("Not valid protocol version")) {
					MSG_Code(97);
				} else if (signUpResult.error.contains("Not valid app version")) {
					MSG_Code(97);
				}
			} else if (signUpResult.result == Result.CONNECTION_FAILED) {
				MSG_Code(78);
				MSG_Code(36);
			} else if (signUpResult.result != Result.SUCCESS) {
				MSG_Code(78);
				MSG_Code(18);
			} else {
				// The IsPassword value written comes from the flag stored in Infos, not from the
				// IsPassword field: "1" when set, otherwise an empty string.
				boolean ispw = Infos.singleton(mContext).getIsPassword();
				PrivateAccount NewSignUpResult = signUpResult.data;
				Infos.singleton(mContext).signInOrSignUp(NewSignUpResult, gcmID,
						false, ispw);
				if (ispw)
					UpdateDB(NewSignUpResult, "1");
				else
					UpdateDB(NewSignUpResult, "");
			}
			result = signUpResult.result;
		}
		return result;
	}

	/**
	 * Maps the result to a code: CONNECTION_FAILED posts 18 and is returned; REQUEST_DATA_INVALID
	 * posts 20 and returns ABORT_ACTION; other failures post 18 and return ABORT_ACTION; success
	 * posts 19.
	 */
	public Result forgetPass(String sEmail) {
		Result result = AccountApi.forgotPassword(sEmail);
		if (result == Result.CONNECTION_FAILED) {
			MSG_Code(18);
			return Result.CONNECTION_FAILED;
		} else if (result == Result.REQUEST_DATA_INVALID) {
			MSG_Code(20);
			return Result.ABORT_ACTION;
		} else if (result != Result.SUCCESS) {
			MSG_Code(18);
			return Result.ABORT_ACTION;
		}
		MSG_Code(19);
		return Result.SUCCESS;
	}

	/**
	 * The email parameter shadows the field, so every call here uses the argument. The push id is
	 * saved before the account checks, then confirmPassword's status decides the path.
	 */
	public Result login(String email, String password, boolean IsBackToPage,
			boolean fromButton) {

		MyApp.IsFront = true;
		MSG_Code(75);
		Result result = null;

		ResultWithData<String> parameter = SigningApi
				.getGcmRegistrationId(mContext);
		// IsJPush is reset on each login and set only when registration reports JPUSH; gcmID is
		// stored in tbParam whatever the result.
		IsJPush = false;

		ContentValues BulkData = new ContentValues();
		if (parameter.result == Result.JPUSH) {
			IsJPush = true;
			BulkData.put("JPUSH", "1");
		} else if (parameter.result == Result.SUCCESS) {
		}
		gcmID = parameter.data;
		BulkData.put("gcmID", parameter.data);
		Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false,
				BulkData, "tbParam");

		ResultWithData<PublicAccount> resultPublicAccount = AccountApi
				.getPublicInfo(email);
		// Only TOO_MANY_REQUEST stops here with code 67; other lookup failures continue with
		// resultAccount null.
		if (resultPublicAccount.result == Result.TOO_MANY_REQUEST) {
			MSG_Code(67);
			return Result.ABORT_ACTION;
		}
		PublicAccount resultAccount = resultPublicAccount.data;
		if (resultAccount != null)
			if (resultAccount.customPassword) {
			} else {
			}
		int loginStatus = AccountApi.confirmPassword(email, password);

		// Status 204 continues; 404 posts 16, 403 posts 17, and any other status posts 18, all
		// returning ABORT_ACTION.
		if (loginStatus == 204) {
			ContentValues value = new ContentValues();
			// With IsBackToPage, only a validation code is requested and the password is stored as
			// LoginPass for SendValidate; a send failure returns CONNECTION_FAILED without posting
			// a message.
			if (IsBackToPage) {
				Result sendResult = SigningApi.sendValidationCode(email);

				if (sendResult == Result.SUCCESS) {
					ContentValues data = new ContentValues();
					data.put("LoginPass", password);
					Infos.singleton().W_db_Open("Update", "", null, mContext,
							false, data, "tbParam");
					if (resultAccount != null)
						value.put("UseNM", resultAccount.username);
					value.put("LoginPass", password);

					Infos.singleton().W_db_Open("Update", "", null,
							MyApp.mContext, false, value, "tbParam");
					result = Result.SUCCESS;
				} else {
					result = Result.CONNECTION_FAILED;
				}
			} else {
				SignInData signInData = new SignInData();
				signInData.email = email;
				signInData.password = password;
				signInData.push_token = gcmID;

				signInData.app_version = AppInfos.getAppVersionName(mContext);
				signInData.code = "";
				if (IsJPush)
					signInData.push_service = "jpush";
				signInData.app_branch = 0;

				ResultWithData<PrivateAccount> signInResult = SigningApi
						.signIn(signInData);

				// In this branch result is never assigned, so login returns null after posting the
				// messages.
				if (signInResult.result == Result.REQUEST_DATA_INVALID) {
					MSG_Code(78);
					if (signInResult.error.contains("Validation not exists")) {
						MSG_Code(36);
					} else if (signInResult.error
							.contains("Validation not correct")) {
						MSG_Code(36);
					} else if (signInResult.error.contains("Validation expired")) {
						MSG_Code(41);
					} else if (signInResult.error.contains("Not valid password")) {
						MSG_Code(17);
					} else if (signInResult.error
							.contains("Not valid protocol version")) {
						MSG_Code(97);
					} else if (signInResult.error
							.contains("Not valid app version")) {
						MSG_Code(97);
					}
				} else {
					if (signInResult.result == Result.SUCCESS) {
						PrivateAccount NewSignInResult = signInResult.data;
						// The third signInOrSignUp flag is true when the account has no backup and
						// false when it has one.
						if (NewSignInResult.backup)
							Infos.singleton(mContext).signInOrSignUp(
									NewSignInResult, gcmID, false, true);
						else
							Infos.singleton(mContext).signInOrSignUp(
									NewSignInResult, gcmID, true, true);
						ContentValues data = new ContentValues();
						if (NewSignInResult.backup)
							data.put("IsBackup", "1");
						else
							data.put("IsBackup", "0");
						if (resultAccount != null) {
							value.put("UseNM", resultAccount.username);
							value.put("Email", resultAccount.email);
						}
						value.put("LoginPass", password);
						data.put("AccessKey", NewSignInResult.access_key);
						Infos.singleton().W_db_Open("Update", "", null,
								MyApp.mContext, false, data, "tbParam");
						result = Result.SUCCESS;
					} else {
						// Any other sign-in failure posts 78 and is reported as CONNECTION_FAILED.
						MSG_Code(78);
						result = Result.CONNECTION_FAILED;
					}
				}
			}
		} else {

			if (loginStatus == 404) {
				MSG_Code(16);
				result = Result.ABORT_ACTION;
			}

			else if (loginStatus == 403) {
				MSG_Code(17);
				result = Result.ABORT_ACTION;
			} else {
				MSG_Code(18);
				result = Result.ABORT_ACTION;
			}
		}

		return result;
	}

	/**
	 * Posts 23, then signs out with the stored token. Success clears Infos and posts 25.
	 * BECOME_GHOST restarts the data process and posts 48, but only while logged in.
	 * CONNECTION_FAILED posts 18; other results post nothing.
	 */
	public Result logout() {
		MSG_Code(23);

		Result signOutResult = SigningApi.signOut(Infos.singleton(mContext)
				.getToken());
		if (signOutResult == Result.SUCCESS) {
			Infos.singleton(mContext).clear();
			// signed out here too: the launcher reads the login flag from tbParam
			ContentValues data = new ContentValues();
			data.put("IsLogin", "0");
			Infos.singleton().W_db_Open("Update", "", null, mContext, false, data, "tbParam");
			MSG_Code(25);
		} else if (signOutResult == Result.BECOME_GHOST) {
			if (Infos.singleton(mContext).getLogin().equals("1")) {
				try {
					OTA_Data_Process.Re_StartPrepare(true, mContext);
					// The one-second sleep follows Re_StartPrepare before code 48 is posted.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					new LogException(e);
				}
				MSG_Code(48);
			}
		} else if (signOutResult == Result.CONNECTION_FAILED) {
			MSG_Code(18);
		}
		return signOutResult;
	}

	/**
	 * Posts no message and returns the API result unchanged; Change_Password posts 27 or 17 from
	 * it.
	 */
	public Result ChangePassword(String oldPassword, String newPassword) {
		Result ChangePWResult = AccountApi.changePassword_new(
				Infos.singleton(mContext).getToken(), oldPassword, newPassword);
		if (ChangePWResult == Result.ABORT_ACTION) {
		} else if (ChangePWResult == Result.BECOME_GHOST) {
		} else if (ChangePWResult == Result.SUCCESS) {
		}
		return ChangePWResult;
	}

	/**
	 * Sends only the token and the new password, for an account that has no password yet.
	 */
	public Result EnablePassword(String newPassword) {
		Result ChangePWResult = AccountApi.changePassword(
				Infos.singleton(mContext).getToken(), newPassword);
		if (ChangePWResult == Result.ABORT_ACTION) {
		} else if (ChangePWResult == Result.BECOME_GHOST) {
		} else if (ChangePWResult == Result.SUCCESS) {

		}
		return ChangePWResult;
	}

	/**
	 * Sends the IsBackup value given to the constructor. BECOME_GHOST triggers the same restart
	 * and code 48 as logout, but without checking the login state.
	 */
	public Result ChangeBackup() {
		Result ChangeBackResult = AccountApi.changeBackup(
				Infos.singleton(mContext).getToken(), IsBackup);

		if (ChangeBackResult == Result.ABORT_ACTION) {
		} else if (ChangeBackResult == Result.BECOME_GHOST) {
			try {
				OTA_Data_Process.Re_StartPrepare(true, mContext);
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				new LogException(e);
			}
			MSG_Code(48);
		} else if (ChangeBackResult == Result.SUCCESS) {
		}
		return ChangeBackResult;
	}

	public void MSG_Code(int code) {
		// IsFront is set before each message is queued to the MyHandler instance, which handles it
		// asynchronously.
		MyApp.IsFront = true;
		Message message = new Message();
		message.what = code;
		QuaretorMain_1.mMsg = MyHandler.getInstance();
		QuaretorMain_1.mMsg.sendMessage(message);
	}

	/**
	 * Run after a successful sign-in or sign-up. It clears the temporary password and push id,
	 * stores the hex Fid as bytes in tbSecurity, then reuses value2 for tbParam.
	 */
	private void UpdateDB(PrivateAccount data, String IsPW) {
		tempPassword = "";
		gcmID = "";

		byte[] FID = String_Byte.HextoByteArray(Infos.singleton(mContext)
				.getFid());
		ContentValues value2 = new ContentValues();
		value2.put("FID", FID);
		Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false,
				value2, "tbSecurity");

		String IsBakup;
		if (data.backup)
			IsBakup = "1";
		else
			IsBakup = "0";

		// Clearing is needed so the FID column is not also sent in the tbParam update.
		value2.clear();
		value2.put("LoginPass", 0);
		value2.put("IsBackup", IsBakup);
		value2.put("IsPassword", IsPW);
		value2.put("AccessKey", data.access_key);
		Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false,
				value2, "tbParam");

	}
}
