select ID, NAME, AMOUNT, CREATED from t_user where id >= ${minId} order by id
