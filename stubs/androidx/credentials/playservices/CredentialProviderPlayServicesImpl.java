// Stand-in for the Google account provider of Credential Manager (Play services and Google's
// servers, which do the sign-in, are not here). Credential Manager finds it as it finds providers:
// by the androidx.credentials.CREDENTIAL_PROVIDER_KEY meta-data of a service in the app's manifest.
// It answers Sign in with Google with a GoogleIdTokenCredential whose id token is issued for the
// option's server client id, remembers the signed-in client id, and forgets it when the credential
// state is cleared.
package androidx.credentials.playservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.gms.auth.api.signin.IdTokenIssuer;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

public final class CredentialProviderPlayServicesImpl implements CredentialProvider {
    private static final String PREFS = "google_credential_provider";
    private static final String KEY_SIGNED_IN = "signed_in_client_id";

    private final SharedPreferences prefs;

    public CredentialProviderPlayServicesImpl(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public boolean isAvailableOnDevice() {
        // Always true here, whereas the library's provider answers by checking that Google Play
        // services is available on the device.
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                Executor executor,
                                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetSignInWithGoogleOption) {
                String clientId = ((GetSignInWithGoogleOption) option).getServerClientId();
                // Issues a token at once with no account picker, unlike the library, which shows
                // Google's sign-in UI.
                GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                        .setId(IdTokenIssuer.ACCOUNT_EMAIL)
                        .setIdToken(IdTokenIssuer.issue(clientId))
                        .build();
                prefs.edit().putString(KEY_SIGNED_IN, clientId).commit();
                executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
                return;
            }
        }
        executor.execute(() -> callback.onError(new NoCredentialException("No Google credential was asked for.")));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        // Always fails here, while the library's provider can create password and passkey
        // credentials.
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Only sign-in is provided.")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                  Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        prefs.edit().remove(KEY_SIGNED_IN).commit();
        executor.execute(() -> callback.onResult(null));
    }
}
