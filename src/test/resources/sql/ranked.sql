select ID, row_number() over (order by amount) RN from t_user where id >= ${minId}
