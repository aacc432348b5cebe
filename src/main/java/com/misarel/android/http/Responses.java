/*
 * Declares the listener interfaces that asynchronous operations report through, one for each
 * result type. Each pairs onSuccess, which receives the result object, with onFail, which receives
 * an integer code and a message. In DB that code is the exception's hashCode and the message its
 * localized text. DB also uses OnBooks for history reads, delivering the rows as a Books list.
 */
package com.misarel.android.http;

import com.misarel.android.models.AppNotification;
import com.misarel.android.models.AppSetup;
import com.misarel.android.models.BookDetails;
import com.misarel.android.models.Books;
import com.misarel.android.models.Favorites;
import com.misarel.android.models.Pages;
import com.misarel.android.models.Stats;
import com.misarel.android.models.Tags;
import com.misarel.android.models.User;

public class Responses
{
    public interface OnBooks
    {
        /**
         * DB calls this on its handler's thread, with an empty Books when no rows match.
         */
        void onSuccess (Books books);
        void onFail (int hashCode, String message);
    }

    public interface OnBookDetails
    {
        void onSuccess (BookDetails bookDetails);
        void onFail (int hashCode, String message);
    }

    public interface OnPages
    {
        void onSuccess (Pages pages);
        void onFail (int hashCode, String message);
    }

    public interface OnStats
    {
        void onSuccess (Stats stats);
        void onFail (int hashCode, String message);
    }

    public interface OnUser
    {
        void onSuccess (User user);
        void onFail (int hashCode, String message);
    }

    public interface OnFavorites
    {
        void onSuccess (Favorites favorites);
        void onFail (int hashCode, String message);
    }

    public interface OnTags
    {
        void onSuccess (Tags tags);
        void onFail (int hashCode, String message);
    }

    public interface OnAppSetup
    {
        void onSuccess (AppSetup appSetup);
        void onFail (int hashCode, String message);
    }

    public interface OnAppNotification
    {
        void onSuccess (AppNotification appNotification);
        void onFail (int hashCode, String message);
    }

    public interface OnString
    {
        /**
         * Carries a bare String result instead of a model object.
         */
        void onSuccess (String value);
        void onFail (int hashCode, String message);
    }
}
